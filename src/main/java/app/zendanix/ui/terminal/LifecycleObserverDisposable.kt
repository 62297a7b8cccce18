/*
 * Detaches a lifecycle observer when a Compose DisposableEffect ends. It removes the observer from
 * the owner's lifecycle, so the observer gets no more events after the composable leaves.
 */
package app.zendanix.ui.terminal

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
