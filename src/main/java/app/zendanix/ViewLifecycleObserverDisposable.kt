/*
 * Cleans up after a Compose DisposableEffect by removing the observer from viewLifecycleOwner's
 * lifecycle, so it stops getting events once the effect is disposed.
 */
package app.zendanix

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ViewLifecycleObserverDisposable(
    private val viewLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        viewLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
