/*
 * Builds an effect cleanup that sets the desktop keyboard handler to null when disposed.
 */
package app.zendanix.ui.gui

import androidx.compose.runtime.DisposableEffectResult

import app.zendanix.gui.DesktopKeyboard

internal fun desktopKeyboardDisposable(): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            DesktopKeyboard.setHandler(null)
        }
    }
