/*
 * Pairs a catalog entry with a version string for its package.
 */
package app.zendanix.packages

data class InstalledCatalogApp(
    val entry: CliAppCatalogEntry,
    val version: String,
)
