package app.zendanix.widget.storage

/** Facts about the Linux runtime. */
data class RuntimeFacts(
    val present: Boolean,
    /** Size in bytes; null when not measured. */
    val bytes: Long?,
    val fileCount: Int?,
    val truncated: Boolean,
)
