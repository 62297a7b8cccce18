package app.zendanix.packages

/**
 * The Explore-apps catalog of Debian command-line tools (never agents; see LaunchIdentity): a few
 * common Debian packages, each opened by its own executable.
 */
object CliAppCatalog {
    val entries: List<CliAppCatalogEntry> = listOf(
        CliAppCatalogEntry("htop", "htop", "Interactive process viewer", "htop", "htop", "System", listOf("htop")),
        CliAppCatalogEntry("tree", "tree", "Shows folders as a tree", "tree", "tree", "Files", listOf("tree")),
        CliAppCatalogEntry("ncdu", "ncdu", "Disk usage browser", "ncdu", "ncdu", "Files", listOf("ncdu")),
        CliAppCatalogEntry("jq", "jq", "Command-line JSON processor", "jq", "jq", "Data", listOf("jq", "--help")),
        CliAppCatalogEntry("ripgrep", "ripgrep", "Fast recursive text search", "ripgrep", "rg", "Search", listOf("rg", "--help")),
    )

    fun byId(id: String): CliAppCatalogEntry? = entries.firstOrNull { it.id == id }
}
