package app.zendanix.ui.files

import app.zendanix.files.EntryKind

/** A pending request to replace an existing entry of the same name. */
data class ReplaceRequest(
    val opLabel: String,
    val name: String,
    val existingKind: EntryKind,
    val command: OpsCommand,
)
