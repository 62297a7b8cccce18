/*
 * Adapts a per-entry content-type function into a lookup by index over a fixed list of entries.
 */
package app.zendanix.ui.files

import app.zendanix.files.FsEntry

internal class ListingContentTypeAt(
    private val contentType: (FsEntry) -> Any?,
    private val items: List<FsEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
