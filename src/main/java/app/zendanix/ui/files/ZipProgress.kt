package app.zendanix.ui.files

/** On-device zip progress for compressing or extracting. */
data class ZipProgress(
    val kind: ZipKind,
    val currentName: String?,
    val entriesDone: Int,
    val bytesDone: Long,
    val totalBytes: Long?,
) {
    /**
     * Tells whether this progress belongs to compressing or to extracting.
     */
    enum class ZipKind { COMPRESS, EXTRACT }
}
