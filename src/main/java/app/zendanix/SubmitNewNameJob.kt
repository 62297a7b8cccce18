/*
 * Creates a folder or a file, as the dialog says, in the dialog's target directory. It shows a
 * loading state first and a refreshed listing last. Success closes the dialog and notifies;
 * failure keeps the dialog open with the error.
 */
package app.zendanix

import app.zendanix.files.ExplorerOps
import app.zendanix.files.StorageArea
import app.zendanix.ui.files.NewEntryDialog

class SubmitNewNameJob(private val model: FilesViewModel, private val dialog: NewEntryDialog, private val area: StorageArea, private val name: String) {
    suspend operator fun invoke() {
        model._state.value = model.core.stageLoading()
        val outcome = if (dialog.folder) ExplorerOps.executeCreateDirectory(area, dialog.targetDir, name) else ExplorerOps.executeCreateFile(area, dialog.targetDir, name)
        if (outcome.success) { model._newDialog.value = null; model.notify(outcome.message, false) }
        else model._newDialog.value = dialog.copy(error = outcome.message)
        model._state.value = model.core.refresh()
    }
}
