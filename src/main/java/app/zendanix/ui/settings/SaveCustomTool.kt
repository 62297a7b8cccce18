/*
 * Creates a custom tool when no id is being edited and updates the edited one otherwise, clearing
 * the editing state only on success and always reporting the outcome through done.
 */
package app.zendanix.ui.settings

import android.net.Uri
import androidx.compose.runtime.MutableState
import app.zendanix.launchers.LauncherViewModel

internal suspend fun saveCustomTool(
    model: LauncherViewModel,
    name: String,
    command: String,
    editingId: MutableState<String?>,
    newToolIconUri: MutableState<Uri?>,
    done: (Boolean) -> Unit,
) {
    if (editingId.value.isNullOrEmpty()) {
        val created = model.addCustomTool(name, command)
        if (created != null) {
            // The pending icon is imported only after creation, since it needs the new tool's id.
            newToolIconUri.value?.let { iconUri ->
                model.importIcon(created.id, iconUri, false)
                newToolIconUri.value = null
            }
            editingId.value = null
        }
        done(created != null)
    } else {
        val ok = model.updateCustomTool(editingId.value ?: "", name, command)
        if (ok) editingId.value = null
        done(ok)
    }
}
