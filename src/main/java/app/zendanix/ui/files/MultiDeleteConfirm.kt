package app.zendanix.ui.files

/** A pending multi-select batch-delete awaiting confirmation. */
internal data class MultiDeleteConfirm(
    val names: List<String>,
    val warnings: List<String>,
)
