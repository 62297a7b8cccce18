package app.zendanix.ui.gui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.zendanix.gui.DesktopApp
import app.zendanix.gui.DesktopApps
import java.io.File

/**
 * Decode the app's resolved icon file into a Compose [ImageBitmap], or null when
 * it is missing or undecodable. Decoding failures are swallowed.
 */
internal fun loadAppIconBitmap(rootfs: File, app: DesktopApp): ImageBitmap? {
    // Callers only ever get null for a missing icon, never an exception.
    val file = DesktopApps.resolveIcon(rootfs, app.iconName) ?: return null
    return try {
        // decodeFile returns null for unreadable or non-image files. Catching Throwable also turns
        // errors such as OutOfMemoryError into null.
        BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
