/*
 * A callable row action copies a clipboard entry back to the phone clipboard through
 * ClipboardActions.copyToPhone and writes a success or failure message to the shared notice state.
 */
package app.zendanix.keyboard

import android.content.Context

import androidx.compose.runtime.MutableState

import app.zendanix.clipboard.ClipEntry
import app.zendanix.clipboard.ClipboardActions
import app.zendanix.clipboard.ClipboardStore

internal class EntryCopyAction(
    private val context: Context,
    private val store: ClipboardStore,
    private val entry: ClipEntry,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Either outcome replaces any message already shown.
        notice.value =
            if (ClipboardActions.copyToPhone(context, store, entry)) {
                "Copied back to the phone clipboard"
            } else {
                "Couldn't copy that back"
            }
    }
}
