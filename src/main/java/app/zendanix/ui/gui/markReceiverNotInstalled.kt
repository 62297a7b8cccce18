/*
 * Marks the receiver inactive and sets a status saying the Linux environment, which holds the
 * bridge socket, is missing.
 */
package app.zendanix.ui.gui

import androidx.compose.runtime.MutableState

internal suspend fun markReceiverNotInstalled(
    receiverActiveState: MutableState<Boolean>,
    receiverStatusState: MutableState<String>,
) {
    receiverActiveState.value = false
    receiverStatusState.value =
        "The Linux environment is not installed — the bridge socket lives inside its rootfs"
}
