/*
 * Marks the producer as disconnected and the receiver inactive, with status text that depends on
 * the frame count.
 */
package app.zendanix.ui.gui

import androidx.compose.runtime.MutableState

internal suspend fun markProducerDisconnected(
    framesReceived: Int,
    receiverStatusState: MutableState<String>,
    receiverActiveState: MutableState<Boolean>,
) {
    // Example: 3 gives "received 3 frame(s)"; 0 or less gives the no-frames text.
    receiverStatusState.value =
        if (framesReceived > 0) {
            "Producer disconnected — received $framesReceived frame(s)"
        } else {
            "Producer disconnected — sent no frames"
        }
    receiverActiveState.value = false
}
