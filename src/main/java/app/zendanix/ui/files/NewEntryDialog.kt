package app.zendanix.ui.files

import app.zendanix.files.AreaId
import app.zendanix.files.AreaPath

/** State for the new-entry (file/folder) name dialog. [error] is an optional error message. */
data class NewEntryDialog(
    val areaId: AreaId,
    val targetDir: AreaPath,
    val folder: Boolean,
    val error: String? = null,
)
