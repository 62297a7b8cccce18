/*
 * Serves as a Compose DisposableEffect result for effects that have nothing to clean up.
 */
package app.zendanix

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
