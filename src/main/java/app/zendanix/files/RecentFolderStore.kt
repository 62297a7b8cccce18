package app.zendanix.files

/** Reads the stored recent-folder record (kind name, area key, path). */
object RecentFolderStore {
    /** The folder the record names; an unknown kind reads as the guest, an invalid path as the area's root. */
    fun deserialize(kind: String, areaKey: String, path: String): RecentFolder =
        RecentFolder(
            AreaKind.entries.firstOrNull { it.name == kind } ?: AreaKind.GUEST_LINUX,
            areaKey,
            PathSafety.validatePath(path) ?: AreaPath("/"),
        )
}
