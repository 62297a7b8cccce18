package app.zendanix.ui.files

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/** The text editor: the file's text, Save, save errors, a failed load's Retry and the unsaved-changes guard. */
@Composable
internal fun EditorScreen(editor: EditorSurface, onClose: () -> Unit) {
    val state by editor.state.collectAsStateWithLifecycle()
    val retry = remember(editor) { EditorRetryLoadReference(editor) }
    val dismissSaveError = remember(editor) { EditorDismissSaveErrorReference(editor) }
    LaunchedEffect(state.closed) { if (state.closed) onClose() }
    BackHandler { editor.requestBackGuard() }

    Column(Modifier.fillMaxSize().background(HomeTokens.surfaceHero).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { editor.requestBackGuard() }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back", tint = HomeTokens.textPrimary) }
            Text(
                state.name + if (state.dirty) " •" else "",
                color = HomeTokens.textPrimary, fontSize = 16.sp, fontFamily = TerminalTheme.mono, modifier = Modifier.weight(1f),
            )
            if (state.loadError == null && !state.loading) {
                TextButton(onClick = { editor.save() }, enabled = !state.saving, content = ComposableSingletonsEditorScreen.lambda_save)
            }
        }
        if (state.loading || state.saving) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.saveError?.let { error ->
            Row(Modifier.fillMaxWidth().background(HomeTokens.surfaceBanner).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, color = HomeTokens.danger, fontSize = 13.sp, fontFamily = TerminalTheme.mono, modifier = Modifier.weight(1f))
                IconButton(onClick = dismissSaveError) { Icon(Icons.Outlined.Close, "Dismiss", tint = HomeTokens.textDim) }
            }
        }
        val loadError = state.loadError
        when {
            loadError != null -> Column(Modifier.padding(20.dp)) {
                Text(loadError, color = HomeTokens.danger, fontFamily = TerminalTheme.mono, fontSize = 14.sp)
                TextButton(onClick = retry, content = ComposableSingletonsEditorScreen.lambda_retry)
            }
            !state.loading -> OutlinedTextField(
                value = state.text,
                onValueChange = { editor.editText(it) },
                textStyle = TextStyle(fontFamily = TerminalTheme.mono, fontSize = 14.sp, color = HomeTokens.textPrimary),
                modifier = Modifier.fillMaxSize().padding(8.dp),
            )
        }
    }
    if (state.saveConfirm?.missing == true) {
        AlertDialog(
            onDismissRequest = { editor.resolveSaveConfirm(false) },
            title = { Text("File no longer exists") },
            text = { Text("${state.name} was moved or deleted since it was opened. Save it again at its old place?") },
            confirmButton = { TextButton(onClick = { editor.resolveSaveConfirm(true) }, content = ComposableSingletonsEditorScreen.lambda_save_anyway) },
            dismissButton = { TextButton(onClick = { editor.resolveSaveConfirm(false) }, content = ComposableSingletonsEditorScreen.lambda_cancel) },
        )
    }
    if (state.backGuard) {
        AlertDialog(
            onDismissRequest = { editor.keepEditing() },
            title = ComposableSingletonsEditorScreen.lambda_unsaved_changes,
            text = { Text("Save the changes to ${state.name} before leaving?") },
            confirmButton = {
                Row {
                    TextButton(onClick = { editor.discardAndLeave() }, content = ComposableSingletonsEditorScreen.lambda_discard)
                    TextButton(onClick = { editor.saveFromGuard() }, content = ComposableSingletonsEditorScreen.lambda_save)
                }
            },
            dismissButton = { TextButton(onClick = { editor.keepEditing() }, content = ComposableSingletonsEditorScreen.lambda_keep_editing) },
        )
    }
}
