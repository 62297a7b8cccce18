/*
 * Replaces the receiver status text with a listening message naming the bridge socket path.
 */
package app.zendanix.ui.gui

import androidx.compose.runtime.MutableState

internal suspend fun markListening(receiverStatusState: MutableState<String>) {
    receiverStatusState.value =
        "Listening — a guest process connects to var/lib/zendanix/gui/bridge.sock"
}
