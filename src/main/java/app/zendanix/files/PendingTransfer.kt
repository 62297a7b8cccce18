package app.zendanix.files

/** One entry staged for a copy/move, together with the area it comes from. */
data class PendingTransfer(
    val areaId: AreaId,
    val areaLabel: String,
    val path: AreaPath,
    val name: String,
    val kind: EntryKind,
    val move: Boolean,
)
