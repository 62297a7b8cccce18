package app.zendanix.commercial

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide view of the current license status and the signed-in account
 * profile.
 */
object LicenseStatus {
    /**
     * Starts as SignedOut until something publishes a state.
     */
    private val _state = MutableStateFlow<GateState>(GateState.SignedOut)
    private val _profile = MutableStateFlow<AccountProfile?>(null)
    val state: StateFlow<GateState> = _state
    val profile: StateFlow<AccountProfile?> = _profile

    /**
     * StateFlow skips values equal to the current one, so republishing the same state emits
     * nothing.
     */
    fun publish(state: GateState) {
        _state.value = state
    }

    /** Publish the signed-in account profile, or null to clear it. */
    fun publishProfile(profile: AccountProfile?) {
        _profile.value = profile
    }
}
