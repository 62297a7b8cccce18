/*
 * Handles each desktop session phase in order: records it on the controller, updates the terminal
 * service's running flag, then hands an exit to the controller's unexpected-end handling.
 */
package app.zendanix.gui

import app.zendanix.terminal.TerminalService

import kotlinx.coroutines.flow.FlowCollector

private class DesktopSessionPhaseCollector(
    private val controller: DesktopSessionController,
) : FlowCollector<GuestDesktopSession.Phase> {
    override suspend fun emit(phase: GuestDesktopSession.Phase) {
        controller.setPhase(phase)
        // The service is told whether a desktop is starting or running.
        TerminalService.setDesktopRunning(
            controller.appContext,
            phase == GuestDesktopSession.Phase.Starting || phase == GuestDesktopSession.Phase.Running,
        )
        // By this point the service flag is already false, since Exited counts as not running.
        if (phase is GuestDesktopSession.Phase.Exited) {
            controller.onSessionEndedUnexpectedly()
        }
    }
}
