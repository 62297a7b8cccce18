/*
 * One catalog app with its display text, package, executable, category and launch argument list.
 */
package app.zendanix.packages

data class CliAppCatalogEntry(
    val id: String,
    val name: String,
    val description: String,
    val packageName: String,
    val executable: String,
    val category: String,
    val launchCommand: List<String>,
)
