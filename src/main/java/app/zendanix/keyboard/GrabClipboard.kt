package app.zendanix.keyboard

import android.content.Context

import androidx.compose.runtime.MutableState

import app.zendanix.clipboard.CaptureResult
import app.zendanix.clipboard.ClipboardCapture
import app.zendanix.clipboard.ClipboardStore

/**
 * Capture the phone clipboard on demand and show the capture's message in
 * [notice]; an empty message clears it.
 */
internal suspend fun grabClipboard(
    context: Context,
    store: ClipboardStore,
    notice: MutableState<String?>,
) {
    val result = ClipboardCapture.capture(context, store, true)
    notice.value = result.message.ifEmpty { null }
    // This check runs after the message is set, so UNCHANGED clears the notice even when its
    // message is non-empty.
    if (result == CaptureResult.UNCHANGED) {
        // Nothing new was captured, so no notice is shown.
        notice.value = null
    }
}
