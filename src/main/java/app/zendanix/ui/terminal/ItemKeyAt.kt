/*
 * Turns a list index into the key that key computes for items[index]; an index outside the list
 * throws.
 */
package app.zendanix.ui.terminal

internal class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
