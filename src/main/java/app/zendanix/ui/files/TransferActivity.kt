package app.zendanix.ui.files

/** Progress of a running copy or move ([move]) transfer. */
data class TransferActivity(
    val move: Boolean,
    val label: String,
    val bytesDone: Long,
    val totalBytes: Long?,
)
