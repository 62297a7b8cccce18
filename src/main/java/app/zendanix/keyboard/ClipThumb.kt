/*
 * Returns null at first and whenever entry.uri changes, then the bitmap from decodeThumb once it
 * finishes on the IO dispatcher; only the uri is a key, so a different store alone does not
 * redecode.
 */
package app.zendanix.keyboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap

import app.zendanix.clipboard.ClipEntry
import app.zendanix.clipboard.ClipboardStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Thumbnail bitmap for an image row, decoded off the main thread. */
@Composable
internal fun clipThumb(store: ClipboardStore, entry: ClipEntry): ImageBitmap? {
    val bitmap by produceState<ImageBitmap?>(null, entry.uri) {
        value = withContext(Dispatchers.IO) { decodeThumb(store, entry) }
    }
    return bitmap
}
