/*
 * Builds a lazy-list key for each breadcrumb index from the caller's key function, which receives
 * both the position and the crumb.
 */
package app.zendanix.ui.files

import app.zendanix.files.Breadcrumb

internal class LocationRowKeyAt(
    private val key: (Int, Breadcrumb) -> Any,
    private val items: List<Breadcrumb>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
