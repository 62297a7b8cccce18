/*
 * Adapts a per-entry key function into a key lookup by index over a fixed list of entries.
 */
package app.zendanix.ui.files

import app.zendanix.files.FsEntry

internal class ListingKeyAt(
    private val key: (FsEntry) -> Any,
    private val items: List<FsEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
