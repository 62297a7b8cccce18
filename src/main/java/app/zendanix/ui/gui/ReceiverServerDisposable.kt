/*
 * Disposes the receiver server when the Compose effect leaves, raising the shared stop flag and
 * closing and clearing the server state.
 */
package app.zendanix.ui.gui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.zendanix.displaybridge.AndroidFrameSocketServer

internal class ReceiverServerDisposable(
    private val stopRequested: BooleanArray,
    private val scope: DisposableEffectScope,
    private val receiverServerState: MutableState<AndroidFrameSocketServer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Setting the flag before closing lets markReceiverFinished report "Stopped" rather than
        // an error.
        stopRequested[0] = true
        // A failing close is swallowed, so the state is still cleared.
        runCatching { receiverServerState.value?.close() }
        receiverServerState.value = null
    }
}
