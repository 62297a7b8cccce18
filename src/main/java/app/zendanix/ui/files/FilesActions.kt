package app.zendanix.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.FilesViewModel
import app.zendanix.files.EntryKind
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/** The explorer's dialogs: new entry, rename, delete, replace, compress and extract. */
@Composable
internal fun FilesDialogs(viewModel: FilesViewModel) {
    val newDialog by viewModel._newDialog.collectAsStateWithLifecycle()
    val renameDialog by viewModel._renameDialog.collectAsStateWithLifecycle()
    val deleteConfirm by viewModel._deleteConfirm.collectAsStateWithLifecycle()
    val multiDelete by viewModel._multiDelete.collectAsStateWithLifecycle()
    val replace by viewModel._confirmReplace.collectAsStateWithLifecycle()
    val compress by viewModel._compressDialog.collectAsStateWithLifecycle()
    val extract by viewModel._extractDialog.collectAsStateWithLifecycle()

    newDialog?.let { d ->
        NameDialog(
            title = if (d.folder) "New folder" else "New file",
            initial = "",
            error = d.error,
            confirm = ComposableSingletonsFilesActions.lambda_create,
            dismiss = ComposableSingletonsFilesActions.lambda_cancel_new,
            onConfirm = { viewModel.submitNew(it) },
            onDismiss = { viewModel.dismissNew() },
        )
    }
    renameDialog?.let { d ->
        NameDialog(
            title = "Rename ${d.currentName}",
            initial = d.currentName,
            error = d.error,
            confirm = { Text("Rename", color = HomeTokens.accent, fontFamily = TerminalTheme.mono) },
            dismiss = ComposableSingletonsFilesActions.lambda_cancel_rename,
            onConfirm = { viewModel.submitRename(it) },
            onDismiss = { viewModel.dismissRename() },
        )
    }
    deleteConfirm?.let { d ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissDelete() },
            title = { Text("Delete ${d.name}?") },
            text = { Text(if (d.kind == EntryKind.DIRECTORY) "The folder and everything in it are deleted." else "The file is deleted.") },
            confirmButton = { TextButton(onClick = { viewModel.confirmDelete() }, content = ComposableSingletonsFilesActions.lambda_delete) },
            dismissButton = { TextButton(onClick = { viewModel.dismissDelete() }, content = ComposableSingletonsFilesActions.lambda_cancel) },
        )
    }
    multiDelete?.let { d ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissDelete() },
            title = { Text("Delete ${d.names.size} items?") },
            text = { Text((listOf(d.names.joinToString(", ")) + d.warnings).joinToString("\n")) },
            confirmButton = { TextButton(onClick = { viewModel.confirmDelete() }, content = ComposableSingletonsFilesActions.lambda_delete_multi) },
            dismissButton = { TextButton(onClick = { viewModel.dismissDelete() }, content = ComposableSingletonsFilesActions.lambda_cancel_multi_delete) },
        )
    }
    replace?.let { r ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissReplace() },
            title = { Text("Replace ${r.name}?") },
            text = {
                Text("${r.opLabel}: a ${if (r.existingKind == EntryKind.DIRECTORY) "folder" else "file"} named \"${r.name}\" is already here. Replace it?")
            },
            confirmButton = { TextButton(onClick = { viewModel.confirmReplace() }, content = ComposableSingletonsFilesActions.lambda_replace) },
            dismissButton = { TextButton(onClick = { viewModel.dismissReplace() }, content = ComposableSingletonsFilesActions.lambda_cancel_replace) },
        )
    }
    compress?.let { d ->
        NameDialog(
            title = "Zip ${d.names.size} item${if (d.names.size == 1) "" else "s"}",
            initial = d.suggestedName,
            error = d.error,
            confirm = { Text("Create zip", color = HomeTokens.accent, fontFamily = TerminalTheme.mono) },
            dismiss = ComposableSingletonsFilesActions.lambda_cancel_compress,
            onConfirm = { viewModel.submitCompress(it) },
            onDismiss = { viewModel.dismissCompress() },
        )
    }
    extract?.let { d ->
        NameDialog(
            title = "Extract ${d.zip.name} to",
            initial = d.target,
            error = d.error,
            confirm = ComposableSingletonsFilesActions.lambda_extract,
            dismiss = ComposableSingletonsFilesActions.lambda_cancel_extract_or_clipboard,
            onConfirm = { viewModel.submitExtract(it) },
            onDismiss = { viewModel.dismissExtract() },
        )
    }
}

@Composable
private fun NameDialog(
    title: String,
    initial: String,
    error: String?,
    confirm: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    dismiss: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var text by remember(title) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true, label = { Text("Name") })
                if (error != null) Text(error, color = HomeTokens.danger, fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(text) }, content = confirm) },
        dismissButton = { TextButton(onClick = onDismiss, content = dismiss) },
    )
}

/** Copy/move and zip/extract progress, with Cancel for zip and extract. */
@Composable
internal fun TransferBanner(viewModel: FilesViewModel) {
    val transfer by viewModel._transfer.collectAsStateWithLifecycle()
    val zip by viewModel._zipProgress.collectAsStateWithLifecycle()
    transfer?.let { t ->
        Column(Modifier.fillMaxWidth().background(HomeTokens.surfaceBanner).padding(12.dp)) {
            Text(
                "${if (t.move) "Moving" else "Copying"} ${t.label}: ${sizeLabel(t.bytesDone)}${t.totalBytes?.let { " of ${sizeLabel(it)}" } ?: ""}",
                color = HomeTokens.textPrimary, fontSize = 13.sp, fontFamily = TerminalTheme.mono,
            )
            val total = t.totalBytes
            if (total != null && total > 0) LinearProgressIndicator(progress = { (t.bytesDone.toFloat() / total).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
    }
    zip?.let { z ->
        Row(Modifier.fillMaxWidth().background(HomeTokens.surfaceBanner).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${if (z.kind == ZipProgress.ZipKind.COMPRESS) "Zipping" else "Extracting"} ${z.currentName ?: ""} (${z.entriesDone})",
                color = HomeTokens.textPrimary, fontSize = 13.sp, fontFamily = TerminalTheme.mono, modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { viewModel.cancelZip() }, content = ComposableSingletonsFilesActions.lambda_cancel_zip)
        }
    }
}
