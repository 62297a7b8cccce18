/*
 * When not raised, it refocuses KeyboardInputRouter's terminal view, if one is set, and calls
 * CompanionWebHost.pauseAll. When raised, it calls resumeActive instead.
 */
package app.zendanix.ui.companion

import app.zendanix.companion.CompanionWebHost
import app.zendanix.keyboard.KeyboardInputRouter

internal class TerminalFocusEffect(private val raised: Boolean) {
    fun update() {
        if (!raised) {
            KeyboardInputRouter.terminalTarget?.let { view ->
                @Suppress("TooGenericExceptionCaught")
                runCatching { view.requestFocus() }
            }
            CompanionWebHost.pauseAll()
        } else {
            CompanionWebHost.resumeActive()
        }
    }
}
