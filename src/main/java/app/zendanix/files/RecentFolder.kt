package app.zendanix.files

/** A folder to come back to: the area it is in and its path there. Used for the recent folder and bookmarks. */
data class RecentFolder(val kind: AreaKind, val areaKey: String, val path: AreaPath) {
    val areaId: AreaId get() = AreaId(kind, areaKey)
}
