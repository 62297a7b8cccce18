/*
 * Clears the shared screen-update listener on TerminalSessionManager when its DisposableEffect
 * ends. It sets the listener to null without checking which listener is currently installed.
 */
package app.zendanix.ui.terminal

import androidx.compose.runtime.DisposableEffectResult
import app.zendanix.terminal.TerminalSessionManager

internal class ScreenListenerDisposable : DisposableEffectResult {
    override fun dispose() {
        TerminalSessionManager.onScreenUpdateListener = null
    }
}
