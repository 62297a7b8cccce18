/*
 * Shows the Servers card in two panes, a roster of listening servers and a detail pane for one of
 * them. The roster picks its body from the ServersUi state and the server list passed in, and a
 * tapped row is handed to onOpen. The detail pane gets one ServerInfo and returns through onBack.
 * Both panes use the shared Note helper for dim state lines, HomeTokens colours, and the button
 * labels from ComposableSingletonsServersApp.
 */
package app.zendanix.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.widget.probe.ServerInfo

/**
 * The Servers card's roster: a state line while probing or when Linux or the port table is not
 * there, else one row per listening port (tap for its detail). ROOMY adds the status header and
 * each server's working directory.
 */
@Composable
internal fun ServersOverview(
    ui: ServersUi,
    servers: List<ServerInfo>,
    layout: ServersLayout,
    onOpen: (ServerInfo) -> Unit,
    onOpenShell: () -> Unit,
    onOpenLinuxShell: () -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // The count appears only when the layout asks for it and the state is Ready, so three
        // servers read "SERVERS · 3 LISTENING". While probing or unavailable the label is plain
        // "SERVERS". The count is the size of the list passed in.
        SectionLabel(
            if (layout.showsStatusHeader && ui is ServersUi.Ready) "SERVERS · ${servers.size} LISTENING" else "SERVERS",
        )
        // The two unavailable states offer only the diagnostics button. An empty Ready state
        // offers the Linux shell and the terminal instead.
        when (ui) {
            ServersUi.Probing -> Note("Looking for servers…")
            ServersUi.Unavailable -> {
                Note("Linux isn't ready yet.")
                Row {
                    TextButton(onClick = onOpenDiagnostics, content = ComposableSingletonsServersApp.diagnosticsLabel)
                }
            }
            ServersUi.ProbeUnavailable -> {
                Note("This device doesn't let ZendaNix read its listening ports.")
                Row {
                    TextButton(onClick = onOpenDiagnostics, content = ComposableSingletonsServersApp.diagnosticsLabel)
                }
            }
            is ServersUi.Ready -> if (servers.isEmpty()) {
                Note("No servers running. Start one in Linux and it shows up here.")
                Row {
                    TextButton(onClick = onOpenLinuxShell, content = ComposableSingletonsServersApp.openLinuxLabel)
                    TextButton(onClick = onOpenShell, content = ComposableSingletonsServersApp.terminalLabel)
                }
            } else {
                // weight(1f) gives the list the height left under the label, so the list scrolls
                // inside the card.
                LazyColumn(Modifier.weight(1f)) {
                    // Rows are keyed by port, so a row keeps its identity when probes reorder the
                    // list. Lazy list keys must be unique, so each port may appear at most once in
                    // servers.
                    items(servers, key = { it.port }) { server ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(onClickLabel = server.displayName) { onOpen(server) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Shows the port with a leading colon, e.g. ":8080", in the mono font
                            // and accent colour.
                            Text(":${server.port}", color = HomeTokens.accent, fontFamily = TerminalTheme.mono, fontSize = 13.sp)
                            Spacer(Modifier.width(10.dp))
                            Text(server.displayName, color = HomeTokens.textPrimary, fontSize = 13.sp, maxLines = 1)
                            // The working directory is shown only when the layout allows it and
                            // the probe found one.
                            if (layout.showsCwd && server.cwd != null) {
                                Spacer(Modifier.width(10.dp))
                                // StartEllipsis trims the front of a long path, which keeps its
                                // last folders visible on the single line.
                                Text(
                                    server.cwd,
                                    color = HomeTokens.textDim,
                                    fontFamily = TerminalTheme.mono,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.StartEllipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One server: port, process, pid, how it was matched and where it runs; open it in the terminal or the companion. */
@Composable
internal fun ServersDetail(
    server: ServerInfo,
    roomy: Boolean,
    onBack: () -> Unit,
    onOpenShell: () -> Unit,
    onOpenOnScreen: () -> Unit,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconAction(Icons.AutoMirrored.Outlined.ArrowBack, "Back to servers", onBack)
            Spacer(Modifier.width(6.dp))
            // The title joins port and name with two spaces. It uses 18 sp in the roomy layout and
            // 15 sp otherwise.
            Text(
                ":${server.port}  ${server.displayName}",
                color = HomeTokens.textPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = if (roomy) 18.sp else 15.sp,
            )
        }
        // The pid line is left out when the pid is unknown.
        server.pid?.let { Note("pid $it") }
        // Explains how the process was tied to the port. This when is an expression, so every
        // Attribution value needs its own sentence.
        Note(
            when (server.attribution) {
                ServerInfo.Attribution.ACCEPTOR_MATCH -> "holds the listening socket"
                ServerInfo.Attribution.CMDLINE_MATCH -> "its command line names the port"
                ServerInfo.Attribution.TABLE_MATCH -> "seen in the port table only"
            },
        )
        // Here the directory is shown whenever it is known, whatever the layout, and without the
        // roster's ellipsis.
        server.cwd?.let { Note(it) }
        Row {
            TextButton(onClick = onOpenShell, content = ComposableSingletonsServersApp.terminalLabel)
            TextButton(onClick = onOpenOnScreen, content = ComposableSingletonsServersApp.companionLabel)
        }
    }
}

/**
 * Draws small dim text with a little vertical padding. Both panes use it for state messages and
 * detail facts.
 */
@Composable
private fun Note(text: String) {
    Text(text, color = HomeTokens.textDim, fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp))
}
