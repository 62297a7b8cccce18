package app.zendanix.ui.files

import app.zendanix.files.AreaPath

/** Compress dialog: [names] are the entries to compress under [targetDir]. */
data class CompressDialogState(
    val targetDir: AreaPath,
    val names: List<String>,
    val suggestedName: String,
    val error: String? = null,
)
