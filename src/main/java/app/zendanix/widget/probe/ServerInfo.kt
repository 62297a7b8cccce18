package app.zendanix.widget.probe

/**
 * Only port and attribution are required; pid, processName and cwd may each be null.
 */
data class ServerInfo(
    val port: Int,
    val pid: Int?,
    val processName: String?,
    val cwd: String?,
    val attribution: Attribution,
) {
    /** "Local service" when no process name is known. */
    val displayName: String get() = processName ?: "Local service"

    enum class Attribution { ACCEPTOR_MATCH, CMDLINE_MATCH, TABLE_MATCH }
}
