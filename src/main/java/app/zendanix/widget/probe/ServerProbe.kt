package app.zendanix.widget.probe

import android.os.Process
import android.os.SystemClock
import android.system.Os
import java.io.File

/** Pid of this process, or 0 when it cannot be read. */
fun currentProcessPid(): Int =
    try {
        Process.myPid()
    } catch (_: Throwable) {
        // Catching Throwable means any failure, even an Error, yields 0 rather than propagating.
        0
    }

/**
 * Finds the TCP servers listening on this device's network (the guest shares it): the kernel's
 * listening sockets from `/proc/net/tcp` and `/proc/net/tcp6`, each attributed to the process
 * that holds its socket (or whose command line names its port) among this app's processes.
 */
class ServerProbe(private val procRoot: File = File("/proc")) {
    /** Whether the last [snapshot] saw any of this app's processes. */
    @Volatile var lastScanSawProcesses: Boolean = false
        private set

    /** Whether the last [snapshot] could read a TCP table. */
    @Volatile var tablePathAvailable: Boolean = false
        private set

    private var lastPidSet: Set<Int>? = null
    private var lastFullScanAt = 0L

    /** The pids of this app's processes (same owner as this process): a cheap directory listing. */
    fun peekPidSet(): Set<Int> {
        val uid = Process.myUid()
        return procRoot.listFiles()
            ?.mapNotNull { dir -> dir.name.toIntOrNull()?.takeIf { ownerUid(dir) == uid } }
            ?.toSet()
            .orEmpty()
    }

    /** A full scan is due on the first call, when the pid set changed, or once [RESCAN_MS] passed. */
    fun shouldFullScan(pidSet: Set<Int>): Boolean {
        val now = SystemClock.elapsedRealtime()
        val due = lastPidSet != pidSet || now - lastFullScanAt >= RESCAN_MS
        if (due) {
            lastPidSet = pidSet
            lastFullScanAt = now
        }
        return due
    }

    /** The listening servers, one per port, this process's own sockets left out. Blocking. */
    fun snapshot(): List<ServerInfo> {
        val tables = listOf("net/tcp", "net/tcp6").mapNotNull { path ->
            try { File(procRoot, path).readText() } catch (_: Exception) { null }
        }
        tablePathAvailable = tables.isNotEmpty()
        // PortTableParser's second value is the table's column 9, the socket inode.
        val listeners = tables.flatMap { PortTableParser.parseListeners(it) }.distinctBy { it.first }
        val self = currentProcessPid()
        val pids = peekPidSet() - self
        lastScanSawProcesses = pids.isNotEmpty()
        val socketOwner = HashMap<Long, Int>()
        for (pid in pids) {
            File(procRoot, "$pid/fd").listFiles()?.forEach { fd ->
                val target = try { java.nio.file.Files.readSymbolicLink(fd.toPath()).toString() } catch (_: Exception) { null } ?: return@forEach
                if (target.startsWith("socket:[")) {
                    target.removePrefix("socket:[").removeSuffix("]").toLongOrNull()?.let { socketOwner[it] = pid }
                }
            }
        }
        val cmdlines = pids.associateWith { pid ->
            try { File(procRoot, "$pid/cmdline").readText().split('\u0000', ' ', ':', '=') } catch (_: Exception) { emptyList() }
        }
        val ownSockets = File(procRoot, "$self/fd").listFiles().orEmpty()
            .mapNotNull { fd -> try { java.nio.file.Files.readSymbolicLink(fd.toPath()).toString() } catch (_: Exception) { null } }
            .mapNotNull { it.removePrefix("socket:[").removeSuffix("]").toLongOrNull() }
            .toSet()
        return listeners
            .filter { (_, inode) -> inode !in ownSockets }
            .map { (port, inode) ->
                val acceptor = socketOwner[inode]
                val byCmdline = if (acceptor == null) cmdlines.entries.firstOrNull { port.toString() in it.value }?.key else null
                val pid = acceptor ?: byCmdline
                ServerInfo(
                    port = port,
                    pid = pid,
                    processName = pid?.let { p -> try { PortTableParser.parseComm(File(procRoot, "$p/stat").readText()) } catch (_: Exception) { null } },
                    cwd = pid?.let { p -> try { File(procRoot, "$p/cwd").canonicalPath } catch (_: Exception) { null } },
                    attribution = when {
                        acceptor != null -> ServerInfo.Attribution.ACCEPTOR_MATCH
                        byCmdline != null -> ServerInfo.Attribution.CMDLINE_MATCH
                        else -> ServerInfo.Attribution.TABLE_MATCH
                    },
                )
            }
            .sortedBy { it.port }
    }

    private fun ownerUid(dir: File): Int? = try { Os.stat(dir.path).st_uid } catch (_: Exception) { null }

    companion object {
        /** Even with an unchanged pid set, ports are re-read this often (a server may start listening late). */
        const val RESCAN_MS = 15_000L

        /** The URL the companion opens for a server on [port]; the guest shares this device's loopback. */
        fun companionUrl(port: Int): String = "http://127.0.0.1:$port/"
    }
}
