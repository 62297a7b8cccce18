package app.zendanix.diagnostics

/**
 * One past process death, distilled for logging and history rendering. [reason] is the raw
 * `ApplicationExitInfo.REASON_*` code.
 */
data class ExitRecord(
    val atMs: Long,
    val reason: Int,
    val reasonName: String,
    val description: String?,
    val importance: Int,
)
