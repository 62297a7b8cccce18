/*
 * Keeps the plugin crash-guard state for the whole process in memory. Each change is computed by
 * GuardRules, saved to GuardStorage and republished as two observable flows. init must run first:
 * until a storage is set, update returns without applying any transition. Every transition and
 * read holds one lock, so saves and flow updates follow the order in which transitions were
 * applied.
 */
package app.zendanix.widget.external

import android.content.Context
import app.zendanix.diagnostics.ExitRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stateful facade over [GuardRules] + [GuardStorage]. Every transition mutates
 * an in-memory copy under a lock and pushes it to storage; crash-related
 * transitions persist synchronously.
 */
object PluginGuard {

    private val lock = Any()
    private var storage: GuardStorage? = null
    private var state: GuardState = GuardState()

    private val _quarantined = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * External plugin id -> quarantine deadline in epoch ms. Observation-only.
     */
    val quarantined: StateFlow<Map<String, Long>> = _quarantined

    private val _struck = MutableStateFlow<Set<String>>(emptySet())
    /**
     * External plugin ids with at least one currently counted strike.
     * Observation-only.
     */
    val struck: StateFlow<Set<String>> = _struck

    private fun publish(st: GuardState) {
        _quarantined.value = st.quarantined
        val now = System.currentTimeMillis()
        // A plugin is listed only if GuardRules counts at least one of its strikes at this moment.
        // The set is rebuilt only when publish runs.
        _struck.value = st.strikes.map { it.pluginId }.toSet().filterTo(mutableSetOf()) {
            GuardRules.strikeCount(st, it, now) > 0
        }
    }

    fun init(context: Context, injected: GuardStorage? = null) = synchronized(lock) {
        // A second call does nothing unless a storage is injected; that replaces the current
        // storage and reloads state from it.
        if (storage == null || injected != null) {
            storage = injected ?: PrefsGuardStorage(context)
            state = GuardRules.beginProcess(storage!!.load())
            // Persist the fresh process state immediately.
            storage!!.save(state, sync = true)
            publish(state)
        }
    }

    private fun update(sync: Boolean, transform: (GuardState) -> GuardState) {
        synchronized(lock) {
            val store = storage ?: return
            val next = transform(state)
            // An unchanged state skips both the save and the flow update, so a no-op transition
            // writes nothing.
            if (next == state) return
            state = next
            store.save(next, sync)
            publish(next)
        }
    }

    fun markActive(pluginId: String) = update(sync = false) { GuardRules.markActive(it, pluginId) }

    fun clearActive(pluginId: String? = null) =
        update(sync = false) { GuardRules.clearActive(it, pluginId) }

    fun recordCrash(pluginId: String, atMs: Long = System.currentTimeMillis()) =
        update(sync = true) { GuardRules.recordStrike(it, pluginId, atMs, "crash") }

    fun onProcessStart(exits: List<ExitRecord>) =
        update(sync = true) { GuardRules.processExits(it, exits) }

    fun reenable(pluginId: String) = update(sync = true) { GuardRules.reenable(it, pluginId) }

    fun strikeCount(pluginId: String, nowMs: Long = System.currentTimeMillis()): Int =
        synchronized(lock) { GuardRules.strikeCount(state, pluginId, nowMs) }

    internal fun snapshotForTest(): GuardState = synchronized(lock) { state }

    /**
     * Clearing storage makes later transitions no-ops until init runs again.
     */
    internal fun resetForTest() = synchronized(lock) {
        storage = null
        state = GuardState()
        _quarantined.value = emptyMap()
        _struck.value = emptySet()
    }
}
