package app.zendanix.commercial

/**
 * Outcome of the external browser handoff: either a one-shot `code`
 * or an error `reason`, alongside the echoed `state` that correlates
 * this hand-off to the browser intent we launched.
 */
sealed interface BrowserCallback {
    /**
     * Both outcomes carry state, so a caller can match it to the launched intent before using code
     * or reason.
     */
    val state: String

    data class Code(
        val code: String,
        override val state: String,
    ) : BrowserCallback

    data class Error(
        val reason: String,
        override val state: String,
    ) : BrowserCallback
}
