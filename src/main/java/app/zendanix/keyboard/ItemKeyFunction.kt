package app.zendanix.keyboard

import app.zendanix.clipboard.ClipEntry

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyFunction(
    private val key: (ClipEntry) -> Any,
    private val items: List<ClipEntry>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
