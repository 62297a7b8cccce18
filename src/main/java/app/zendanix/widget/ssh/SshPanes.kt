/*
 * Renders the SSH card's two panes from the state that SshFiles fills. SshOverview lists the saved
 * hosts from a Ready snapshot, counts for each one the live ssh clients whose target matches it,
 * and hands a tapped host to the caller. SshDetail shows one host's address and the client
 * processes the caller passes in. Every button here only calls a lambda, so navigation and
 * terminal launching stay with the caller, and both panes draw their small dim lines through Note.
 */
package app.zendanix.widget.ssh

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.widget.IconAction
import app.zendanix.widget.SectionLabel

/** The SSH card's overview: the saved hosts (tap for detail), live sessions and known-hosts counts. */
@Composable
fun SshOverview(
    ui: SshUi,
    layout: SshLayout,
    onOpenHost: (SshHost) -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenLinuxShell: () -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Only Ready carries a snapshot, so null here means Loading or Unavailable. The header's
        // LIVE count covers every ssh client found, including ones that match no saved host.
        val snapshot = (ui as? SshUi.Ready)?.snapshot
        SectionLabel(if (snapshot != null) "SSH · ${snapshot.processes.size} LIVE" else "SSH")
        when {
            ui == SshUi.Loading -> Note("Reading ~/.ssh…")
            // Loading was handled above, so a null snapshot at this point means Unavailable.
            snapshot == null -> {
                Note("Linux isn't ready yet.")
                Row { TextButton(onClick = onOpenDiagnostics, content = ComposableSingletons.diagnosticsLabel) }
            }
            snapshot.hosts.isEmpty() -> {
                Note("No saved hosts. Add them to ~/.ssh/config in Linux.")
                Row {
                    TextButton(onClick = onOpenLinuxShell, content = ComposableSingletons.openLinuxLabel)
                    TextButton(onClick = onOpenDiagnostics, content = ComposableSingletons.diagnosticsLabel)
                }
            }
            else -> LazyColumn(Modifier.weight(1f)) {
                // Keys are display names, which parseConfig has already made unique, so they never
                // clash. The list takes the remaining height through its weight, which keeps the
                // ROOMY footer below on screen.
                items(snapshot.hosts, key = { it.displayName }) { host ->
                    val live = snapshot.processes.count { sshEntryMatchesTarget(host, it.target) }
                    Row(
                        Modifier.fillMaxWidth().clickable(onClickLabel = host.displayName) { onOpenHost(host) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(host.displayName, color = HomeTokens.textPrimary, fontSize = 13.sp, fontFamily = TerminalTheme.mono)
                        // HostName is shown only in ROOMY, which needs a width of at least 420 dp.
                        if (layout == SshLayout.ROOMY && host.hostName != null) {
                            Spacer(Modifier.width(10.dp))
                            Text(host.hostName, color = HomeTokens.textDim, fontSize = 11.sp, maxLines = 1)
                        }
                        if (live > 0) {
                            Spacer(Modifier.width(10.dp))
                            Text("$live live", color = HomeTokens.runningGreen, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        // Known-hosts counts and the terminal button appear only with a snapshot in ROOMY. The
        // counts are skipped when known_hosts was missing.
        if (snapshot != null && layout == SshLayout.ROOMY) {
            snapshot.knownHosts?.let { Note("${it.entries} known hosts (${it.hashed} hashed, ${it.ported} on other ports)") }
            Row { TextButton(onClick = onOpenTerminal, content = ComposableSingletons.terminalLabel) }
        }
    }
}

/** One saved host: where it goes and the ssh clients connected to it. */
@Composable
fun SshDetail(
    host: SshHost,
    related: List<SshProcess>,
    roomy: Boolean,
    onBack: () -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenLinuxShell: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconAction(Icons.AutoMirrored.Outlined.ArrowBack, "Back to hosts", onBack)
            Spacer(Modifier.width(6.dp))
            Text(host.displayName, color = HomeTokens.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = if (roomy) 18.sp else 15.sp)
        }
        // Built as [user@]host[:port], falling back to the alias when no HostName is set: alias
        // box with User deploy and Port 2222 reads deploy@box:2222.
        Note(buildString {
            host.user?.let { append(it).append('@') }
            append(host.hostName ?: host.displayName)
            host.port?.let { append(':').append(it) }
        })
        if (related.isEmpty()) Note("No live sessions") else related.forEach { Note("pid ${it.pid} → ${it.target}") }
        Row {
            TextButton(onClick = onOpenTerminal, content = ComposableSingletons.terminalLabel)
            TextButton(onClick = onOpenLinuxShell, content = ComposableSingletons.openLinuxMonoLabel)
        }
    }
}

/**
 * Shared dim 12 sp line for status messages in both panes.
 */
@Composable
private fun Note(text: String) {
    Text(text, color = HomeTokens.textDim, fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp))
}
