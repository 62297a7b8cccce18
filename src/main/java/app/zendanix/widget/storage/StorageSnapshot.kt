package app.zendanix.widget.storage

/** Everything one measurement pass produced, for the ready state. */
data class StorageSnapshot(
    val runtime: RuntimeFacts,
    val packageCache: CategoryScan.SizeResult,
    val staging: CategoryScan.SizeResult,
    val guest: GuestCaches,
    /** Free bytes; null when unknown. */
    val freeBytes: Long?,
    val hostTruncated: Boolean,
    val scannedAtMillis: Long,
)
