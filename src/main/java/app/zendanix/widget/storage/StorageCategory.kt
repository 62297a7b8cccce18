package app.zendanix.widget.storage

/** Storage categories, each with a stable id and a display label. */
enum class StorageCategory(
    val id: String,
    val label: String,
    /** Whether the category can be cleared. */
    val clearable: Boolean,
) {
    RUNTIME("runtime", "Linux runtime", clearable = false),
    PACKAGE_CACHE("package-cache", "Package cache", clearable = true),
    SHARE_STAGING("share-staging", "Share staging", clearable = true),
    GUEST_CACHES("guest-caches", "Guest caches", clearable = false),
    ;

    companion object {
        /**
         * Ids match exactly; an unknown id returns null, and if two entries shared an id, the
         * first declared wins.
         */
        fun byId(id: String): StorageCategory? = entries.firstOrNull { it.id == id }
    }
}
