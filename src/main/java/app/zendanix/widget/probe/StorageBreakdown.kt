package app.zendanix.widget.probe

/** Result of an on-device storage scan, split into measured subtrees. */
data class StorageBreakdown(
    val totalBytes: Long,
    val subtrees: List<StorageSubtree>,
    val truncated: Boolean,
    val scannedAtMillis: Long,
)
