/*
 * Turns a list index into that item's content type by applying contentType to items[index]; an
 * index outside the list throws.
 */
package app.zendanix.ui.terminal

internal class ContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
