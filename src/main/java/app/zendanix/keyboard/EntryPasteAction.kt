package app.zendanix.keyboard

import android.content.Context

import androidx.compose.runtime.MutableState

import app.zendanix.clipboard.ClipEntry
import app.zendanix.clipboard.ClipKind
import app.zendanix.clipboard.ClipboardActions
import app.zendanix.clipboard.ClipboardStore

/**
 * Paste [entry] into the active session (text through the dispatcher, or an
 * image's path), then close the panel on success. On failure surface the error
 * in [notice] and stay open.
 */
internal class EntryPasteAction(
    private val entry: ClipEntry,
    private val dispatcher: TerminalKeyDispatcher,
    private val onClose: () -> Unit,
    private val context: Context,
    private val store: ClipboardStore,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (entry.kind == ClipKind.TEXT) {
            // Text paste returns no result, so the panel always closes. A null text pastes an
            // empty string.
            ClipboardActions.pasteText(entry.text.orEmpty(), dispatcher)
            onClose()
        } else {
            // Image: insert its path; a non-null result is the error to show.
            val error = ClipboardActions.insertImagePath(context, store, entry, dispatcher)
            if (error == null) {
                onClose()
            } else {
                // The panel stays open so the error in notice can be seen.
                notice.value = error
            }
        }
    }
}
