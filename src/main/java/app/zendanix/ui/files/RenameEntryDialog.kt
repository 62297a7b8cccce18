/*
 * Immutable state for a rename dialog on one entry; error defaults to null.
 */
package app.zendanix.ui.files

import app.zendanix.files.AreaId
import app.zendanix.files.AreaPath

data class RenameEntryDialog(
    val areaId: AreaId,
    val path: AreaPath,
    val currentName: String,
    val error: String? = null,
)
