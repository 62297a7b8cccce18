package app.zendanix

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.zendanix.apps.CommandApp
import app.zendanix.apps.CommandAppCatalog
import app.zendanix.launchers.LauncherViewModel
import app.zendanix.launchers.ToolLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Home's launcher tap: an agent runs its command app (or, when its binary is not on the guest
 * PATH, [installOffer] asks to install it), a custom tool runs its command in a new tab, and any
 * other id is a companion, opened through [openCompanion].
 */
internal class OpenLauncherAction(
    private val scope: CoroutineScope,
    private val terminalViewModel: TerminalViewModel,
    private val launcherViewModel: LauncherViewModel,
    private val installOffer: MutableState<CommandApp?>,
    private val openCompanion: (String) -> Unit,
    private val showTerminal: () -> Unit,
) : (String) -> Unit {
    override fun invoke(id: String) {
        when (val tool = launcherViewModel.visibleTools.value.firstOrNull { it.id == id }) {
            is ToolLauncher.Builtin -> scope.launch {
                // A failed lookup is left to launchCommandApp, which reports it.
                val path = runCatching { commandAppPath(tool.app) }
                if (path.isSuccess && path.getOrNull() == null) {
                    installOffer.value = tool.app
                } else {
                    terminalViewModel.launchCommandApp(tool.app, showTerminal)
                }
            }
            is ToolLauncher.Custom -> terminalViewModel.launchCustomTool(tool.tool, showTerminal)
            null -> {
                openCompanion(id)
                showTerminal()
            }
        }
    }
}

/** Asks to install agent [app], which is not in the Linux environment yet. */
@Composable
internal fun CommandAppInstallDialog(app: CommandApp, onInstall: () -> Unit, onDismiss: () -> Unit) {
    val spec = CommandAppCatalog.installSpecs[app.id]
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (spec != null) TextButton(onClick = onInstall) { Text("Install") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("${app.displayName} is not installed") },
        text = {
            Text(
                if (spec != null) "Install it in the Linux environment with:\n${spec.command}"
                else "No install command is known for ${app.displayName}.",
            )
        },
    )
}
