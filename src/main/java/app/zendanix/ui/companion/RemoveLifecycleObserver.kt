/*
 * Compose effect result that removes the given observer from the owner's lifecycle when disposed.
 * After that, the observer gets no further lifecycle events through this owner.
 */
package app.zendanix.ui.companion

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveLifecycleObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
