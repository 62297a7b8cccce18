package app.zendanix.widget

import androidx.compose.runtime.saveable.SaveableStateHolder

/**
 * Keeps each home app's in-memory state, keyed by app id, so it is created only once.
 */
class HomeAppStateStore {
    private val holders = HashMap<String, Any?>()
    var saveables: SaveableStateHolder? = null
        private set

    /** Attaches the saveable state holder, replacing it only when a different one is given. */
    fun attachSaveables(holder: SaveableStateHolder) {
        if (saveables !== holder) saveables = holder
    }

    /**
     * The factory runs only on the first call for an id. The cast is unchecked, so asking for a
     * different type under the same id fails at the caller.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> forApp(appId: String, factory: () -> T): T =
        holders.getOrPut(appId, factory) as T
}
