package app.zendanix.terminal

/** Reads the process table; [HostProcfsReader] reads the host's `/proc`. */
interface ProcfsReader {
    /** Every process at one moment, or null when the process table cannot be read. */
    fun snapshot(): ProcfsSnapshot?
}

/** The process table at one moment. */
data class ProcfsSnapshot(val processes: List<ProcfsProcess>)

/** One process as `/proc/<pid>/{stat,cmdline,exe}` describe it; [argv] is null when unreadable. */
data class ProcfsProcess(
    val pid: Int,
    val ppid: Int,
    val pgid: Int,
    val state: Char,
    val argv: List<String>?,
    val exePath: String?,
    val startTicks: Long,
)
