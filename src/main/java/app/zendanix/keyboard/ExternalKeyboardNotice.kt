package app.zendanix.keyboard

/**
 * The record of a confirmed external-keyboard transition, exposed by
 * [ExternalKeyboardDetector.notice] and cleared by
 * [ExternalKeyboardDetector.dismissNotice]. [seq] is unique per notice so an
 * identical consecutive direction still compares as a new notice.
 */
data class ExternalKeyboardNotice(
    val seq: Long,
    val direction: Direction,
) {
    /**
     * CONNECTED when the confirmed state became present, DISCONNECTED when it became absent.
     */
    enum class Direction { CONNECTED, DISCONNECTED }
}
