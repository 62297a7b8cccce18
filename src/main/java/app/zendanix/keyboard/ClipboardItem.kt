/*
 * Renders one clipboard list row: it takes the entry at the index, builds paste and copy callbacks
 * that write to the shared notice state, and hands both to ClipRow.
 */
package app.zendanix.keyboard

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.zendanix.clipboard.ClipEntry
import app.zendanix.clipboard.ClipboardStore

@Composable
internal fun LazyItemScope.ClipboardItem(
    index: Int,
    items: List<ClipEntry>,
    store: ClipboardStore,
    dispatcher: TerminalKeyDispatcher,
    onClose: () -> Unit,
    context: Context,
    notice: MutableState<String?>,
) {
    // Callers must pass an index inside items, or this lookup throws.
    val entry = items[index]
    // Remember the row actions so ClipRow gets the same callbacks until their inputs change.
    val pasteAction = remember(entry, dispatcher, onClose, context, store) {
        // The notice state is not a key, so this action keeps the notice it was built with until
        // one of the keys changes.
        EntryPasteAction(entry, dispatcher, onClose, context, store, notice)
    }
    val copyAction = remember(context, store, entry) {
        // The copy action needs no dispatcher or onClose, so only changes to these three inputs
        // rebuild it.
        EntryCopyAction(context, store, entry, notice)
    }
    ClipRow(entry, store, pasteAction, copyAction)
}
