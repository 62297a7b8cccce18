/*
 * Shows a dialog for picking the app that should open a given file, based on the MIME type guessed
 * from its name. The dialog lists an "Ask every time" row and then one row for each candidate app.
 * Tapping a row first persists the choice through OpenWithDefaults.setPackage and then updates the
 * local chosen state, so the check mark moves at once. ChoiceRow draws each selectable row. When
 * the name has no extension, only a notice is shown and no row can store anything.
 */
package app.zendanix.ui.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.files.OpenWithDefaults
import app.zendanix.files.saf.FileShareOps
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/**
 * Asks which installed app a file should always open in. The choice is remembered per file
 * extension; "Ask every time" clears it again.
 */
@Composable
fun OpenWithDefaultDialog(
    name: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Recomputed on every recomposition rather than remembered; a null result switches the body to
    // the notice alone.
    val extension = OpenWithDefaults.extensionKey(name)
    val mimeType = remember(name) { FileShareOps.guessMimeType(name) }
    // Keyed on the MIME type only, so two names with the same guessed type reuse one candidate
    // list.
    val candidates = remember(mimeType) { OpenWithDefaults.candidates(context, mimeType) }
    // Seeded from the stored default for this name; null means no default is stored and selects
    // the "Ask every time" row.
    var chosen by remember(name) { mutableStateOf(OpenWithDefaults.packageFor(context, name)) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (extension != null) "Default app for .$extension" else "Default app",
                color = HomeTokens.textPrimary,
                fontFamily = TerminalTheme.mono,
            )
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (extension == null) {
                    Text(
                        "This file has no extension, so a default app cannot be remembered for it.",
                        color = HomeTokens.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Leaves the Column lambda early, so neither the candidate rows nor any
                    // setPackage call are reachable for an extensionless file.
                    return@Column
                }
                Text(
                    "Files of type $mimeType open in this app from ZendaNix.",
                    color = HomeTokens.textDim,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Writes null to storage before clearing local state, which removes a stored
                // default for this file type.
                ChoiceRow(
                    label = "Ask every time",
                    selected = chosen == null,
                    onClick = {
                        OpenWithDefaults.setPackage(context, name, null)
                        chosen = null
                    },
                )
                // The "Ask every time" row above still shows, so an earlier default can be cleared
                // even when no app matches.
                if (candidates.isEmpty()) {
                    Text(
                        "No installed app can open .$extension files.",
                        color = HomeTokens.textDim,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
                // Selection is matched by package name, so if the stored package is not in
                // candidates, no row shows the check.
                candidates.forEach { app ->
                    ChoiceRow(
                        label = app.label,
                        selected = chosen == app.packageName,
                        onClick = {
                            OpenWithDefaults.setPackage(context, name, app.packageName)
                            chosen = app.packageName
                        },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
    )
}

@Composable
private fun ChoiceRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The 48dp minimum height keeps each row a usable touch target, and the RadioButton role gives
    // it single-choice semantics.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.RadioButton, onClick = onClick)
                .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = HomeTokens.textPrimary,
            fontSize = 14.sp,
            fontFamily = TerminalTheme.mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Unselected rows omit the icon instead of reserving space for it.
        if (selected) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = "Selected",
                tint = HomeTokens.accent,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
