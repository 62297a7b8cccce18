/*
 * Turns a per-entry key function into a lookup by list index over a fixed entry list.
 */
package app.zendanix.ui.apps

import app.zendanix.packages.CliAppCatalogEntry

internal class ExploreAppsKeyIndex(
    private val key: (CliAppCatalogEntry) -> Any,
    private val items: List<CliAppCatalogEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
