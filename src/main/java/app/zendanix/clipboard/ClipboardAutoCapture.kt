package app.zendanix.clipboard

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import app.zendanix.keyboard.KeyboardSettings
import kotlinx.coroutines.launch

/**
 * Drives [ClipboardCapture] into the persistent [ClipboardHistory] from the app's UI.
 *
 * Captures in two ways:
 *  - an immediate one-shot capture whenever the app window gains focus; and
 *  - a [ClipboardManager.OnPrimaryClipChangedListener] for as long as the window is focused,
 *    so any new copy while foregrounded is captured.
 *
 * Gated on the `clipboard_history` setting, capturing nothing when off. The listener is removed
 * again when the window loses focus or the setting changes (see [DisposableEffect]).
 */
@Composable
public fun ClipboardAutoCapture() {
    val context = LocalContext.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val enabled = KeyboardSettings.state.collectAsState().value.clipboardHistory
    val scope = rememberCoroutineScope()
    val store = ClipboardHistory.get(context)

    // One-shot capture on (re)gaining window focus.
    LaunchedEffect(windowFocused, enabled) {
        if (windowFocused && enabled) {
            ClipboardCapture.capture(context, store, force = false)
        }
    }

    // Continuous capture of every copy made while the window is focused.
    DisposableEffect(windowFocused, enabled) {
        if (windowFocused && enabled) {
            val clipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val listener = ClipboardManager.OnPrimaryClipChangedListener {
                // The listener is not a suspend context, so capture runs in the composition's
                // scope, which is cancelled when this composable leaves.
                scope.launch {
                    ClipboardCapture.capture(
                        context,
                        store,
                        force = false,
                    )
                }
            }
            clipboardManager?.addPrimaryClipChangedListener(listener)
            // Changing either key disposes this effect before the next one runs, so at most one
            // listener is registered at a time.
            onDispose { clipboardManager?.removePrimaryClipChangedListener(listener) }
        } else {
            // DisposableEffect must return an onDispose result even when nothing was registered.
            onDispose {}
        }
    }
}
