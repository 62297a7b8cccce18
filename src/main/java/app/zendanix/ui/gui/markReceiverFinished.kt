/*
 * Marks the receiver inactive. Its status becomes "Stopped" when the shared flag shows a requested
 * stop; otherwise it is the error message, or the class name.
 */
package app.zendanix.ui.gui

import androidx.compose.runtime.MutableState

internal suspend fun markReceiverFinished(
    stopRequested: BooleanArray,
    error: Throwable,
    receiverActiveState: MutableState<Boolean>,
    receiverStatusState: MutableState<String>,
) {
    receiverActiveState.value = false
    receiverStatusState.value =
        if (stopRequested[0]) "Stopped" else "Receiver error: ${error.message ?: error.javaClass.simpleName}"
}
