/*
 * Gives every row the same content type, "note", whatever the index.
 */
package app.zendanix.widget.notes

internal class PinnedItemType(
    private val items: List<StickyNote>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return "note"
    }
}
