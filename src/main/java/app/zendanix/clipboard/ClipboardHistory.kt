package app.zendanix.clipboard

import android.content.Context
import java.io.File

/**
 * Process-wide accessor for the clipboard history store.
 *
 * Invariants:
 * - Calling [get] more than once returns the same instance, so every caller observes one
 *   consistent history.
 * - The returned store is whatever was created on first call; no reconfiguration is supported.
 */
object ClipboardHistory {

    @Volatile
    private var store: ClipboardStore? = null

    /** Returns the process-wide history store, constructing it on first call. */
    fun get(context: Context): ClipboardStore {
        store?.let { return it }
        return synchronized(this) {
            store ?: ClipboardStore(
                File(context.applicationContext.filesDir, "clipboard"),
            ).also { store = it }
        }
    }
}
