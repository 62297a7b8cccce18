/*
 * Builds a fake /proc in a temporary folder, with a /proc/net/tcp table and per-pid stat, cmdline
 * and fd entries, and points ServerProbe at it. The snapshot must list only the listening ports,
 * each tied to a process. A port whose socket inode a process holds in fd is matched by that
 * socket. A port no process holds is matched through a command line naming the port. Before the
 * first snapshot the probe wants a full scan; afterwards, with the same pids, it does not.
 */
package app.zendanix.widget.probe

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess

/** Over a /proc laid out on disk: listening ports are attributed to the app's process holding the socket, else by command line. */
@RunWith(RobolectricTestRunner::class)
class ServerProbeTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun snapshotAttributesListenersToTheirProcesses() {
        val proc = tmp.newFolder("proc")
        // Process is made to report the uid that owns the temporary folder, and so owns every pid
        // directory written below it.
        ShadowProcess.setUid(Files.getAttribute(proc.toPath(), "unix:uid") as Int)
        File(proc, "net").mkdirs()
        File(proc, "net/tcp").writeText(
            """
              sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
               0: 0100007F:1F90 00000000:0000 0A 00000000:00000000 00:00000000 00000000  10123        0 777 1
               1: 0100007F:0BB8 00000000:0000 0A 00000000:00000000 00:00000000 00000000  10123        0 888 1
               2: 0100007F:0050 0100007F:9C40 01 00000000:00000000 00:00000000 00000000  10123        0 999 1
            """.trimIndent(),
        )
        fun process(pid: Int, comm: String, cmdline: String, socket: Long?) {
            val dir = File(proc, "$pid").apply { mkdirs() }
            // Only pid, command name in parentheses and a few fields follow, mirroring the start
            // of a real stat line.
            File(dir, "stat").writeText("$pid ($comm) S 1 1")
            File(dir, "cmdline").writeText(cmdline.replace(' ', '\u0000'))
            File(dir, "fd").mkdirs()
            // A socket descriptor appears as a link to "socket:[inode]", which is how inode 777
            // ties port 8080 to pid 4100.
            socket?.let { Files.createSymbolicLink(File(dir, "fd/3").toPath(), File("socket:[$it]").toPath()) }
        }
        process(4100, "node", "node server.js", socket = 777)
        // Holds no socket, so port 3000 (inode 888) can only be matched through the "3000" in this
        // command line.
        process(4200, "python3", "python3 -m http.server 3000", socket = null)

        val probe = ServerProbe(proc)
        assertEquals(true, probe.shouldFullScan(probe.peekPidSet()))
        val servers = probe.snapshot()

        assertEquals(listOf(3000, 8080), servers.map { it.port })
        assertEquals(listOf("python3", "node"), servers.map { it.processName })
        assertEquals(
            listOf(ServerInfo.Attribution.CMDLINE_MATCH, ServerInfo.Attribution.ACCEPTOR_MATCH),
            servers.map { it.attribution },
        )
        // No pid was added or removed since the snapshot, so no full scan is needed.
        assertEquals(false, probe.shouldFullScan(probe.peekPidSet()))
    }
}
