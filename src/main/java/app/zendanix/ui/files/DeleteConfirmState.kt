package app.zendanix.ui.files

import app.zendanix.files.EntryKind

/** Backs the delete-confirm dialog. */
data class DeleteConfirmState(val name: String, val kind: EntryKind)
