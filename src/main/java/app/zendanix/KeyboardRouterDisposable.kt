/*
 * Ends a Compose effect by passing null to KeyboardInputRouter.setOnWebFocusGained, which clears
 * the web-focus callback.
 */
package app.zendanix

import androidx.compose.runtime.DisposableEffectResult
import app.zendanix.keyboard.KeyboardInputRouter

class KeyboardRouterDisposable : DisposableEffectResult {
    override fun dispose() {
        KeyboardInputRouter.setOnWebFocusGained(null)
    }
}
