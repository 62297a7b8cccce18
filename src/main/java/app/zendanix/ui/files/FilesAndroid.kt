package app.zendanix.ui.files

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.FilesViewModel
import app.zendanix.files.saf.SafFolderState
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/** The Android folders the user added: each with Remove, and Reconnect once its access is gone. */
@Composable
internal fun AndroidFolders(viewModel: FilesViewModel, onReconnect: () -> Unit) {
    val folders by viewModel._safFolders.collectAsStateWithLifecycle()
    if (folders.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        folders.forEach { info ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    info.label + if (info.state == SafFolderState.REVOKED) " (no access)" else "",
                    color = if (info.state == SafFolderState.REVOKED) HomeTokens.danger else HomeTokens.textDim,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (info.state == SafFolderState.REVOKED) {
                    TextButton(onClick = onReconnect, content = ComposableSingletonsFilesAndroid.lambda_reconnect)
                }
                TextButton(onClick = { viewModel.removeSafFolder(info) }, content = ComposableSingletonsFilesAndroid.lambda_remove)
            }
        }
    }
}
