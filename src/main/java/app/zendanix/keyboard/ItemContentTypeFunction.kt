/*
 * Turns a per-entry content-type function into an index-based one through items[index].
 */
package app.zendanix.keyboard

import app.zendanix.clipboard.ClipEntry

internal class ItemContentTypeFunction(
    private val contentType: (ClipEntry) -> Any?,
    private val items: List<ClipEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
