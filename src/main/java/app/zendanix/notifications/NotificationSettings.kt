package app.zendanix.notifications

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-lifetime live mirror of the alert preferences, readable synchronously without a
 * suspend read at post time.
 *
 * The real source of truth is [NotificationPreferences]; this object starts a collector on it
 * ([startMirroring]) so [current] reflects what was persisted, and [save] updates the snapshot
 * immediately as well as persisting it.
 *
 * The per-type alert toggles decide whether an alert is posted. Everything defaults on except
 * [Alerts.lockScreenDetails].
 */
object NotificationSettings {

    /** Which alert classes the user wants posted. */
    data class Alerts(
        val permission: Boolean = true,
        val input: Boolean = true,
        val turn: Boolean = true,
        /** Suppress the alert for the session currently being viewed. */
        val suppressWhenViewing: Boolean = true,
        /** Whether alert content is shown in full on the lock screen. Off by default. */
        val lockScreenDetails: Boolean = false,
        /** Whether notifications keep their inline-reply action. */
        val inlineReply: Boolean = true,
    )

    /** The three alerting classes a poster keys its suppression decision off of. */
    enum class AlertKind { PERMISSION, INPUT, TURN }

    /**
     * Holds the Alerts defaults until the first value from startMirroring arrives.
     */
    private val _state = MutableStateFlow(Alerts())
    val state: StateFlow<Alerts> = _state.asStateFlow()

    /** Snapshot for the synchronous poster guard. */
    val current: Alerts get() = _state.value

    /** Whether an alert of [kind] should be posted, according to its per-type toggle. */
    fun allows(kind: AlertKind, alerts: Alerts = current): Boolean = when (kind) {
        AlertKind.PERMISSION -> alerts.permission
        AlertKind.INPUT -> alerts.input
        AlertKind.TURN -> alerts.turn
    }

    /**
     * SupervisorJob keeps one failed write or collector from cancelling the others. This scope is
     * never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Bind the snapshot to the persisted prefs for the process lifetime. */
    internal fun startMirroring(prefs: NotificationPreferences) {
        // Each persisted emission overwrites the snapshot, and each call starts another collector.
        scope.launch { prefs.alertSettings.collect { _state.value = it } }
    }

    /** Test seam: set the live snapshot directly, bypassing persistence. */
    internal fun overrideForTesting(alerts: Alerts) {
        _state.value = alerts
    }

    /**
     * Persist [alerts] through [NotificationPreferences] and update the live snapshot at once
     * so a change takes effect without waiting for the write.
     */
    fun save(context: Context, alerts: Alerts) {
        // The write runs after save returns, so only the application context is handed to it.
        val prefs = NotificationPreferences(context.applicationContext)
        // The snapshot changes before the write starts, so a guard reading current sees the new
        // toggles at once. The mirroring collector later re-emits the persisted value.
        _state.value = alerts
        scope.launch { prefs.setAlerts(alerts) }
    }
}
