/*
 * Edits the user's custom Home tools and lists the Home tiles that are hidden, with a way to show
 * each again. The form's mode rests on `editingId`: null means a new tool, and tapping a listed
 * tool copies its fields into the form and sets the id. Save validates the fields first, then
 * launches `saveCustomTool` with the form values and the two state holders, and clears the fields
 * only when the save reports success. Showing a hidden tile again goes straight to
 * `LauncherViewModel.restoreToHome`.
 */
package app.zendanix.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zendanix.apps.CommandAppCatalog
import app.zendanix.launchers.CustomToolValidation
import app.zendanix.launchers.LauncherViewModel
import app.zendanix.ui.system.MidnightBanner
import app.zendanix.ui.system.MidnightFilledButton
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.MidnightSectionLabel
import app.zendanix.ui.system.MidnightTextField
import app.zendanix.ui.theme.TerminalTheme
import kotlinx.coroutines.launch

/**
 * Home launchers: the user's custom tools (tiles that run a command in the Linux environment; tap
 * one to edit it, the form adds or saves one, with an optional icon) and the tiles hidden from
 * Home, each of which can be shown again.
 */
@Composable
internal fun CustomToolsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // `viewModel()` returns the instance scoped to the nearest `ViewModelStoreOwner`, so other
    // screens under that owner share the same tools and hidden ids.
    val model: LauncherViewModel = viewModel()
    val tools by model.customTools.collectAsStateWithLifecycle()
    val hidden by model.hiddenIds.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // These two are kept as `MutableState` objects rather than delegated variables, so the holders
    // themselves can be passed to `saveCustomTool`.
    val editingId = remember { mutableStateOf<String?>(null) }
    val newToolIconUri = remember { mutableStateOf<Uri?>(null) }
    // These are held with `remember`, not `rememberSaveable`, so a half-typed form does not
    // survive activity recreation.
    var name by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // A null URI, as when the user backs out of the picker, leaves any earlier choice in place.
    val pickIcon = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) newToolIconUri.value = uri
    }

    MidnightPageScaffold(title = "Home launchers", onBack = onBack, modifier = modifier) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MidnightNote("A custom tool is a Home tile that runs its command in a new Linux terminal tab.")
            for (tool in tools) {
                Text(
                    "${tool.name} · ${tool.command}",
                    color = TerminalTheme.textPrimary,
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Tapping a tool switches the form to edit mode with that tool's values
                        // and clears any earlier error. The chosen icon URI is left as it was.
                        editingId.value = tool.id
                        name = tool.name
                        command = tool.command
                        error = null
                    }.padding(vertical = 8.dp),
                )
            }
            MidnightSectionLabel(if (editingId.value == null) "New tool" else "Edit tool")
            MidnightTextField(value = name, onValueChange = { name = it }, placeholder = "Name")
            OutlinedTextField(
                value = command,
                onValueChange = { command = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Command", color = TerminalTheme.textDim) },
            )
            // The icon picker is offered only for a new tool, filtered to any image type.
            if (editingId.value == null) {
                MidnightQuietButton(
                    text = if (newToolIconUri.value == null) "Choose icon" else "Icon chosen",
                    onClick = { pickIcon.launch("image/*") },
                )
            }
            error?.let { MidnightBanner(it, isError = true) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Validation runs on the tap itself, and the coroutine is launched only when
                // `customToolError` returns null. On success the name and command are cleared, and
                // on failure a fixed message replaces the error. The scope is tied to this
                // composition, so leaving the screen cancels a save still in progress.
                MidnightFilledButton(
                    text = "Save",
                    onClick = {
                        error = customToolError(name, command)
                        if (error == null) {
                            scope.launch {
                                saveCustomTool(model, name, command, editingId, newToolIconUri) { ok ->
                                    if (ok) {
                                        name = ""
                                        command = ""
                                    } else {
                                        error = "The tool could not be saved"
                                    }
                                }
                            }
                        }
                    },
                )
                if (editingId.value != null) {
                    // Leaves edit mode and empties the form. `newToolIconUri` is not touched here.
                    MidnightQuietButton(text = "New tool", onClick = {
                        editingId.value = null
                        name = ""
                        command = ""
                        error = null
                    })
                }
            }
            // The heading shows only when at least one tile is hidden.
            if (hidden.isNotEmpty()) MidnightSectionLabel("Hidden from Home")
            for (id in hidden) {
                // The label is the custom tool's name if one matches, else the catalog's display
                // name, else the raw id. An id found in neither gives "Show <id> on Home".
                val label = tools.firstOrNull { it.id == id }?.name ?: CommandAppCatalog.byId(id)?.displayName ?: id
                Text(
                    "Show $label on Home",
                    color = TerminalTheme.accent,
                    modifier = Modifier.fillMaxWidth().clickable { model.restoreToHome(id) }.padding(vertical = 8.dp),
                )
            }
        }
    }
}

/** Why [CustomToolValidation] refuses [name] or [command]; null when both pass. */
private fun customToolError(name: String, command: String): String? = when {
    // The name is checked before the command, so only the first failing field's message shows.
    // When both are empty, the user sees the name message alone. A null from either validator is
    // what marks a refusal here.
    CustomToolValidation.validateName(name) == null ->
        "A name is 1 to ${CustomToolValidation.MAX_NAME_LENGTH} characters"
    CustomToolValidation.validateCommand(command) == null ->
        "A command is one line of 1 to ${CustomToolValidation.MAX_COMMAND_LENGTH} characters"
    else -> null
}
