package app.zendanix.widget.storage

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable UI state of the storage page. */
class StorageState(
    val probe: GuestCacheProbe,
) {
    /**
     * Each property is Compose state, so assigning one recomposes its readers; the page starts in
     * Measuring.
     */
    var ui: StorageUi by mutableStateOf(StorageUi.Measuring)
    /** Id of the current page; null when none. */
    var pageId: String? by mutableStateOf(null)
    /** Counter bumped to request a refresh. */
    var refreshTick: Int by mutableStateOf(0)
    var clearState: ClearState by mutableStateOf(ClearState.Idle)
    var measuring: Boolean by mutableStateOf(false)
}
