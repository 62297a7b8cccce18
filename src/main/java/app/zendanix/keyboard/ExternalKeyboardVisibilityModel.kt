package app.zendanix.keyboard

/**
 * Pure lifecycle model for the on-screen/external keyboard policy. It does not
 * query input devices and does not render UI; callers feed it hardware change
 * events and user preference/request events, then render
 * [shouldShowOnscreenKeyboard].
 *
 * Invariants:
 * - A hardware change supersedes an earlier manual request.
 * - A user preference change also supersedes earlier manual requests.
 * - Repeated hardware or preference values that don't change state are no-ops.
 */
class ExternalKeyboardVisibilityModel(
    initialUserEnabled: Boolean = true,
    initialConnected: Boolean = false,
) {
    var userEnabled: Boolean = initialUserEnabled
        private set

    var externalConnected: Boolean = initialConnected
        private set

    var manualRequest: Boolean? = null
        private set

    /**
     * A manual request overrides the policy both ways. With userEnabled true and a keyboard
     * connected, requestShow(true) shows it until the next hardware or preference change.
     */
    val shouldShowOnscreenKeyboard: Boolean
        get() = manualRequest ?: (userEnabled && !externalConnected)

    fun onHardwareChanged(connected: Boolean) {
        // The early return keeps repeated, unchanged values from discarding a manual request.
        if (connected == externalConnected) return
        externalConnected = connected
        manualRequest = null
    }

    fun onUserPreferenceChanged(enabled: Boolean) {
        if (enabled == userEnabled) return
        userEnabled = enabled
        manualRequest = null
    }

    fun requestShow(open: Boolean) {
        manualRequest = open
    }

    /**
     * Connected hardware is authoritative for canvas taps: while an external
     * keyboard is connected a tap does not reopen the on-screen keyboard.
     * Otherwise it requests the keyboard shown and returns true.
     */
    fun canvasTapReopen(): Boolean {
        // No request is recorded here, so any earlier manual request stays in force.
        if (externalConnected) return false
        requestShow(true)
        return true
    }
}
