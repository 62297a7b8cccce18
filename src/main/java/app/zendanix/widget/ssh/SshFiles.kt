package app.zendanix.widget.ssh

import android.content.Context
import android.os.Process
import android.system.Os
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zendanix.runtime.RuntimeStorage
import app.zendanix.widget.probe.PortTableParser
import java.io.File

/** A `Host` block of the guest's `~/.ssh/config`: its alias and the settings that say where it goes. */
data class SshHost(
    val displayName: String,
    val hostName: String? = null,
    val user: String? = null,
    val port: Int? = null,
)

/** A running ssh client: its pid and the destination on its command line. */
data class SshProcess(val pid: Int, val target: String)

/** What the SSH card shows: saved hosts, live ssh clients and the known-hosts counts (null without the file). */
data class SshSnapshot(
    val hosts: List<SshHost>,
    val processes: List<SshProcess>,
    val knownHosts: KnownHostsStats?,
)

sealed interface SshUi {
    /** Before the first snapshot. */
    data object Loading : SshUi

    /** Linux is not ready, so nothing is read. */
    data object Unavailable : SshUi

    data class Ready(val snapshot: SshSnapshot) : SshUi
}

/** The SSH card's state, kept in the Home app state store. */
class SshState {
    var ui: SshUi by mutableStateOf(SshUi.Loading)
    /** The displayName of the host whose detail is open, or null for the overview. */
    var detailKey: String? by mutableStateOf(null)
}

enum class SshLayout {
    COMPACT,
    ROOMY;

    companion object {
        fun from(width: Dp, height: Dp): SshLayout = if (width >= 420.dp && height >= 200.dp) ROOMY else COMPACT
    }
}

/** Whether an ssh client's [target] (`[user@]host`) goes to [host], by alias or by HostName. */
fun sshEntryMatchesTarget(host: SshHost, target: String): Boolean {
    val dest = target.substringAfterLast('@')
    val user = target.substringBefore('@', "").ifEmpty { null }
    if (user != null && host.user != null && user != host.user) return false
    return dest == host.displayName || (host.hostName != null && dest == host.hostName)
}

/** Reads the guest's ssh files and this app's ssh client processes. */
object SshFiles {
    private val WHITESPACE = Regex("\\s+")

    fun snapshot(context: Context): SshSnapshot {
        val sshDir = File(RuntimeStorage(context.noBackupFilesDir).rootfsDir, "root/.ssh")
        val config = File(sshDir, "config").takeIf { it.isFile }?.readText().orEmpty()
        val knownHosts = File(sshDir, "known_hosts").takeIf { it.isFile }?.let { KnownHosts.stats(it.readText()) }
        return SshSnapshot(parseConfig(config), processes(File("/proc")), knownHosts)
    }

    /** One host per `Host` alias without wildcards; settings before the first `Host` line are ignored. */
    fun parseConfig(text: String): List<SshHost> {
        val hosts = mutableListOf<SshHost>()
        var current = emptyList<SshHost>()
        fun flush() { hosts += current }
        for (raw in text.lines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            val key = line.substringBefore(' ').substringBefore('=').trim().lowercase()
            val value = line.substring(key.length).trim().trimStart('=').trim()
            when (key) {
                "host" -> {
                    flush()
                    current = value.split(WHITESPACE).filter { it.isNotEmpty() && '*' !in it && '?' !in it && !it.startsWith("!") }
                        .map { SshHost(it) }
                }
                "match" -> { flush(); current = emptyList() }
                "hostname" -> current = current.map { it.copy(hostName = value) }
                "user" -> current = current.map { it.copy(user = value) }
                "port" -> current = current.map { it.copy(port = value.toIntOrNull()) }
            }
        }
        flush()
        return hosts.distinctBy { it.displayName }
    }

    /** ssh clients among this app's processes, with the first non-option argument as the target. */
    fun processes(procRoot: File): List<SshProcess> {
        val uid = Process.myUid()
        return procRoot.listFiles().orEmpty().mapNotNull { dir ->
            val pid = dir.name.toIntOrNull() ?: return@mapNotNull null
            try {
                if (Os.stat(dir.path).st_uid != uid) return@mapNotNull null
                if (PortTableParser.parseComm(File(dir, "stat").readText()) != "ssh") return@mapNotNull null
                val args = File(dir, "cmdline").readText().split('\u0000').filter { it.isNotEmpty() }.drop(1)
                sshTarget(args)?.let { SshProcess(pid, it) }
            } catch (_: Exception) {
                null
            }
        }
    }

    /** Options that take a value, per ssh(1). */
    private const val VALUE_OPTIONS = "BbcDEeFIiJLlmOoPpQRSWw"

    private fun sshTarget(args: List<String>): String? {
        var i = 0
        while (i < args.size) {
            val a = args[i]
            if (a.startsWith("-") && a.length > 1) {
                // "-p 22" takes the next argument; "-p22" carries its value.
                if (a.length == 2 && a[1] in VALUE_OPTIONS) i++
                i++
                continue
            }
            return a
        }
        return null
    }
}
