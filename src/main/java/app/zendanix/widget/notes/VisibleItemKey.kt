/*
 * Turns a two-argument key function into an index-only one by fetching items[index].
 */
package app.zendanix.widget.notes

internal class VisibleItemKey(
    private val key: (Int, StickyNote) -> Any,
    private val items: List<StickyNote>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
