/*
 * Checks and performs a rename from the rename dialog. It sets a loading state first and refreshes
 * at the end, on every branch.
 */
package app.zendanix

import app.zendanix.files.ExplorerOps
import app.zendanix.files.StorageArea
import app.zendanix.ui.files.OpsCommand
import app.zendanix.ui.files.RenameEntryDialog
import app.zendanix.ui.files.ReplaceRequest

class SubmitRenameJob(private val model: FilesViewModel, private val area: StorageArea, private val dialog: RenameEntryDialog, private val newName: String) {
    suspend operator fun invoke() {
        model._state.value = model.core.stageLoading()
        // Invalid keeps the dialog open with the reason. Unchanged closes it. Collision opens a
        // replace confirmation that carries a Rename command and leaves the dialog as it is.
        when (val check = ExplorerOps.checkRename(area, dialog.path, newName)) {
            is ExplorerOps.RenameCheck.Invalid -> model._renameDialog.value = dialog.copy(error = check.reason)
            ExplorerOps.RenameCheck.Unchanged -> model._renameDialog.value = null
            is ExplorerOps.RenameCheck.Collision -> model._confirmReplace.value = ReplaceRequest("Rename", newName, check.existing.kind, OpsCommand.Rename(dialog.areaId, dialog.path, newName))
            is ExplorerOps.RenameCheck.Clear -> {
                // This runs only when checkRename reports Clear; a failure keeps the dialog open
                // with the message.
                val outcome = ExplorerOps.executeRename(area, dialog.path, newName, false)
                if (outcome.success) { model._renameDialog.value = null; model.notify(outcome.message, false) }
                else model._renameDialog.value = dialog.copy(error = outcome.message)
            }
        }
        model._state.value = model.core.refresh()
    }
}
