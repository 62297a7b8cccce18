/*
 * Compose settings screen that lists the agent notification packages and lets the user install,
 * reinstall or remove each one, then post a sample alert to a running terminal. A package helper
 * is built once from the rootfs directory and an asset reader, and its list() result feeds the
 * cards. Each button goes through runAction, which runs the package call and then refreshes the
 * list on the IO dispatcher before showing the outcome message. The busy field holds the id of the
 * package being worked on, and all package buttons stay disabled while it is set. The test button
 * picks the latest unfinished terminal session and reports whether NotificationCoordinator showed
 * the alert.
 */
package app.zendanix.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.zendanix.notifications.AgentNotificationPackages
import app.zendanix.notifications.NotificationCoordinator
import app.zendanix.notifications.SessionHubModel
import app.zendanix.runtime.RuntimeStorage
import app.zendanix.terminal.TerminalSessionManager
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.MidnightCard
import app.zendanix.ui.system.MidnightFilledButton
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightQuietButton

/**
 * Install and remove the agent notification packages.
 */
@Composable
fun AgentNotificationsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one helper across recompositions; the asset lambda yields null instead of
    // throwing when a path cannot be opened or read, because runCatching turns any exception into
    // a failure and getOrNull maps that to null.
    val packages = remember {
        AgentNotificationPackages(
            rootfs = RuntimeStorage(context.noBackupFilesDir).rootfsDir,
            asset = { path ->
                runCatching { context.assets.open(path).use { it.readBytes() } }.getOrNull()
            },
        )
    }
    // The first list() runs on the main thread during first composition; later refreshes run on IO
    // inside runAction.
    var infos by remember { mutableStateOf(packages.list()) }
    // Id of the package whose action is in flight, or null when idle; any non-null value disables
    // every package button.
    var busy by remember { mutableStateOf<String?>(null) }
    // Last outcome or test-alert text shown under the cards; null shows nothing.
    var message by remember { mutableStateOf<String?>(null) }

    // busy is set before launching, so a second tap that arrives before the coroutine starts is
    // dropped by the guard instead of starting a parallel action.
    fun runAction(id: String, action: () -> AgentNotificationPackages.Outcome) {
        if (busy != null) return
        busy = id
        scope.launch {
            // The package work and the list refresh leave the main thread, while the state writes
            // after each withContext resume on the scope's own dispatcher.
            val outcome = withContext(Dispatchers.IO) { action() }
            // The list is read again after the action so the cards show the state left on disk,
            // for example INSTALLED right after a successful install.
            infos = withContext(Dispatchers.IO) { packages.list() }
            message = outcome.message
            // busy is cleared last, so the buttons come back only after the list and message are
            // already updated.
            busy = null
        }
    }

    MidnightPageScaffold("Agent notifications", onBack, modifier) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        ) {
            MidnightNote(
                "Install a package and the agent alerts you when it finishes or needs you. " +
                    "Your own settings are kept; removing a package takes out only what it added.",
                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
            )

            // One card per package, in the order list() returns them.
            infos.forEach { info ->
                MidnightCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                info.name,
                                color = HomeTokens.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                when (info.state) {
                                    AgentNotificationPackages.State.INSTALLED -> "Installed"
                                    AgentNotificationPackages.State.NOT_INSTALLED -> "Not installed"
                                    AgentNotificationPackages.State.AGENT_MISSING -> "Agent not found"
                                },
                                color = if (info.state == AgentNotificationPackages.State.INSTALLED) {
                                    HomeTokens.accent
                                } else {
                                    HomeTokens.textDim
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(
                            info.summary,
                            color = HomeTokens.textDim,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        info.note?.let { note ->
                            Text(
                                note,
                                color = HomeTokens.textDim,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        // Only INSTALLED gets Reinstall and Remove; NOT_INSTALLED and
                        // AGENT_MISSING both get the Install button.
                        if (info.state == AgentNotificationPackages.State.INSTALLED) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Reinstall runs the same install call as the Install button, and
                                // its label does not change while busy.
                                MidnightQuietButton(
                                    text = "Reinstall",
                                    onClick = { runAction(info.id) { packages.install(info.id) } },
                                    enabled = busy == null,
                                    modifier = Modifier.weight(1f),
                                )
                                MidnightQuietButton(
                                    text = "Remove",
                                    onClick = { runAction(info.id) { packages.uninstall(info.id) } },
                                    enabled = busy == null,
                                    modifier = Modifier.weight(1f),
                                    danger = true,
                                )
                            }
                        } else {
                            MidnightFilledButton(
                                text = if (busy == info.id) "Installing…" else "Install",
                                onClick = { runAction(info.id) { packages.install(info.id) } },
                                enabled = busy == null,
                            )
                        }
                    }
                }
            }

            // The message sits below all cards and stays until the next action or test replaces
            // it.
            message?.let {
                Spacer(Modifier.height(8.dp))
                MidnightNote(it, color = HomeTokens.textPrimary)
            }

            Spacer(Modifier.height(18.dp))
            MidnightNote(
                "Check it works: this posts a sample alert for your open terminal.",
            )
            Spacer(Modifier.height(8.dp))
            // The test alert runs straight in the click handler on the main thread and ignores
            // busy.
            MidnightQuietButton(
                text = "Send a test alert",
                onClick = {
                    // Most recent terminal that is still running.
                    val entry = TerminalSessionManager.sessions.value.lastOrNull { it.isFinished.not() }
                    message = when {
                        // Branches are checked in order, so postAlert is never called without a
                        // session, and entry is non-null in the next branch.
                        entry == null -> "Open a terminal first — alerts belong to a terminal."
                        // postAlert returns a Boolean; true gives the "Sent" text, and false falls
                        // through to the else branch, which names the two reasons for it shown to
                        // the user.
                        NotificationCoordinator.postAlert(
                            NotificationCoordinator.AgentAlert(
                                terminalId = entry.id,
                                phase = SessionHubModel.Phase.TURN_DONE,
                                agentLabel = "ZendaNix",
                                terminalLabel = entry.displayLabel,
                                evidence = "Test alert — notifications are working",
                            ),
                        ) -> "Sent. Pull down the shade to see it."
                        else -> "Not shown: allow notifications for ZendaNix, or turn off " +
                            "\"Quiet while I'm looking\" if you're on that terminal."
                    }
                },
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    }
}
