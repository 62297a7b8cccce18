/*
 * Pairs a name with a byte count held as a Long.
 */
package app.zendanix.widget.probe

data class StorageSubtree(val name: String, val bytes: Long)
