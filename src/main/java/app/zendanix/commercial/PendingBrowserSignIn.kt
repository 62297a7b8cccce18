/*
 * Value holding a pending browser sign-in's verifier, state and start time in milliseconds.
 */
package app.zendanix.commercial

data class PendingBrowserSignIn(
    val verifier: String,
    val state: String,
    val startedAtMs: Long,
)
