/*
 * Builds an effect cleanup that shows the system bars again and restores a recorded display cutout
 * mode.
 */
package app.zendanix.ui.gui

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal fun windowRestoreDisposable(
    controller: WindowInsetsControllerCompat?,
    cutoutBefore: Int?,
    window: Window,
): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            controller?.show(WindowInsetsCompat.Type.systemBars())
            if (cutoutBefore != null) {
                // A null cutoutBefore leaves the mode untouched; the attributes are assigned back
                // so that the window applies the changed mode.
                window.attributes = window.attributes?.apply {
                    layoutInDisplayCutoutMode = cutoutBefore
                }
            }
        }
    }
