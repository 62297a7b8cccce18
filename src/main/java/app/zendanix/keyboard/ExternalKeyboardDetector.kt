package app.zendanix.keyboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Watches for hardware-keyboard connect/disconnect events and surfaces them as
 * a notice.
 *
 * [queryConnected] reports whether an external keyboard is currently present.
 * Device-change events are debounced by [stabilizeMs]; after that settle the
 * detector re-polls [queryConnected] and acts only on a CHANGE of the confirmed
 * keyboard-present state vs the previous confirmation. If the confirmed result
 * matches the last reported state it is a no-op.
 *
 * A failsafe `confirmDeadlineMs` bounds a burst of events to ONE confirmation:
 * the first schedules a single confirm deadline, later events only reset the
 * short stabilize debounce and DO NOT extend the deadline, so the confirmation
 * can never be starved.
 *
 * A [notice] is raised ONLY when the confirmed state actually changes.
 * [dismissNotice] clears it. The caller reads [connected]/[notice] and performs
 * any UI side effects.
 */
class ExternalKeyboardDetector(
    private val scope: CoroutineScope,
    private val queryConnected: () -> Boolean,
    // Two bounded waits:
    //  - stabilizeMs: quiet-settle debounce after each device event.
    //  - confirmDeadlineMs: failsafe so a burst of events can never keep
    //    extending the debounce and starve the confirmation.
    private val stabilizeMs: Long = DEFAULT_STABILIZE_MS,
    private val confirmDeadlineMs: Long = DEFAULT_CONFIRM_DEADLINE_MS,
) {
    /**
     * This starts false, so if a keyboard is already attached when start() runs, the first confirm
     * raises a CONNECTED notice.
     */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _notice = MutableStateFlow<ExternalKeyboardNotice?>(null)
    val notice: StateFlow<ExternalKeyboardNotice?> = _notice.asStateFlow()

    // Incremented per notice so consecutive notices stay distinct.
    private var nextNoticeSeq = 1L

    private var started = false
    private var confirmJob: Job? = null
    private var deadlineJob: Job? = null

    fun start() {
        // Repeated start() calls do not schedule extra confirmations.
        if (started) return
        started = true
        onInputDevicesChanged()
    }

    /**
     * An InputDevice was added, removed, or reconfigured. `confirm()` emits the
     * notice only if a keyboard-presence CHANGE is confirmed. Rapid sequences of
     * these coalesce into ONE debounced confirmation: `confirmJob` is reset on
     * every event (short `stabilizeMs` settle) but `deadlineJob` is armed only
     * once, so the finite deadline guarantees it runs regardless.
     *
     * Gated on [started]: once stopped the detector does not launch new timers.
     */
    fun onInputDevicesChanged() {
        if (!started) return
        // Each event restarts the settle timer, so only the last event in a quiet 400 ms window
        // leads to a debounced confirm.
        confirmJob?.cancel()
        confirmJob = scope.launch {
            delay(stabilizeMs)
            confirm()
        }
        // The deadline is armed once per burst and cleared only in confirm(). With events every
        // 300 ms and a 400 ms settle, the debounce never fires, but the deadline confirms at 2000
        // ms.
        if (deadlineJob == null) {
            deadlineJob = scope.launch {
                delay(confirmDeadlineMs)
                confirm()
            }
        }
    }

    private fun confirm() {
        // When this runs inside the deadline job, cancelling that job only marks it; the rest of
        // this non-suspending body still runs. A pending confirmJob is not cancelled, so if it
        // fires later it queries again, and an unchanged result does nothing.
        deadlineJob?.cancel()
        deadlineJob = null
        confirmJob = null
        val present = queryConnected()
        if (present != _connected.value) {
            _connected.value = present
            val direction = if (present) {
                ExternalKeyboardNotice.Direction.CONNECTED
            } else {
                ExternalKeyboardNotice.Direction.DISCONNECTED
            }
            // StateFlow drops a value equal to its current one. The rising seq makes every notice
            // unequal to any earlier notice.
            _notice.value = ExternalKeyboardNotice(seq = nextNoticeSeq++, direction = direction)
        }
    }

    fun dismissNotice() {
        // Only the notice is cleared; the next confirmed change still raises a new one.
        _notice.value = null
    }

    /** Cancel pending debounce/deadline jobs so nothing fires after teardown. */
    fun stop() {
        confirmJob?.cancel()
        confirmJob = null
        deadlineJob?.cancel()
        deadlineJob = null
        // Confirmed state is kept across stop(), so after a restart only changes against the last
        // confirmation raise a notice.
        started = false
    }

    companion object {
        const val DEFAULT_STABILIZE_MS = 400L
        const val DEFAULT_CONFIRM_DEADLINE_MS = 2_000L
    }
}
