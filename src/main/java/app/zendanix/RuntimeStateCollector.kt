package app.zendanix

import app.zendanix.runtime.RuntimeState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Attaches the guest area once the runtime becomes ready while the guest
 * area is still marked unavailable.
 */
internal class RuntimeStateCollector(
    private val vm: FilesViewModel,
) : FlowCollector<RuntimeState> {
    override suspend fun emit(value: RuntimeState) {
        // Acts only on READY while the guest area is marked unavailable; other states do nothing.
        if (value == RuntimeState.READY && vm._guestUnavailable.value) {
            vm.attachGuestArea()
        }
    }
}
