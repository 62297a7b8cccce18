/*
 * Compose effect result with an empty dispose, for effects that have nothing to undo.
 */
package app.zendanix.ui.companion

import androidx.compose.runtime.DisposableEffectResult

class NoopDispose() : DisposableEffectResult {
    override fun dispose() {}
}
