package app.zendanix.commercial

/**
 * Authentication + license state for the commercial gate. Distinct from
 * [app.zendanix.runtime.RuntimeState], which tracks the Linux runtime install.
 */
sealed interface GateState {
    /** Auth/entitlement wiring was never configured. */
    data object Unconfigured : GateState
    /** Configured, but no signed-in user yet. */
    data object SignedOut : GateState
    /** Signed in; trial is within the window. */
    data class TrialActive(val trialExp: Long) : GateState
    /** Signed in; trial elapsed and no purchase recorded. */
    data object TrialExpired : GateState
    /** An active full purchase is recorded. */
    data object Entitled : GateState
    /** Offline and the last known online validation has lapsed. */
    data class OfflineStale(val lastValidExpiry: Long) : GateState
    /** The license server refused (e.g. DEVICE_LIMIT / SUSPENDED). */
    data object Locked : GateState
}
