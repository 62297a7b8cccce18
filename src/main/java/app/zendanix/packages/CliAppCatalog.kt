package app.zendanix.packages

/**
 * The Explore-apps catalog of Debian command-line tools (never agents; see LaunchIdentity).
 * The first commit names no entries, so the list is empty until its content is known.
 */
object CliAppCatalog {
    val entries: List<CliAppCatalogEntry> = emptyList()

    fun byId(id: String): CliAppCatalogEntry? = entries.firstOrNull { it.id == id }
}
