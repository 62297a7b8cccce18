/*
 * Turns a per-entry content-type function into a lookup by list index; an index outside items
 * throws.
 */
package app.zendanix.ui.apps

import app.zendanix.packages.CliAppCatalogEntry

internal class ExploreAppsContentTypeIndex(
    private val contentType: (CliAppCatalogEntry) -> Any?,
    private val items: List<CliAppCatalogEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
