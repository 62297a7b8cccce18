/*
 * Clears two shared fields when its DisposableEffect ends: the keyboard router's terminal target
 * and the session manager's screen-update listener. Afterwards neither field keeps its last value.
 */
package app.zendanix.ui.terminal

import androidx.compose.runtime.DisposableEffectResult
import app.zendanix.keyboard.KeyboardInputRouter
import app.zendanix.terminal.TerminalSessionManager

internal class TerminalTargetDisposable : DisposableEffectResult {
    override fun dispose() {
        KeyboardInputRouter.terminalTarget = null
        TerminalSessionManager.onScreenUpdateListener = null
    }
}
