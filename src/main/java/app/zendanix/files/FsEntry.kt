package app.zendanix.files

/** One entry of a folder listing. */
data class FsEntry(
    val name: String,
    val kind: EntryKind,
    val sizeBytes: Long = 0L,
    val modifiedMillis: Long = 0L,
)
