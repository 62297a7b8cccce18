/*
 * Storage page state: measuring, or ready with one measurement snapshot.
 */
package app.zendanix.widget.storage

sealed interface StorageUi {
    data object Measuring : StorageUi

    data class Ready(
        val snapshot: StorageSnapshot,
    ) : StorageUi
}
