package app.zendanix.clipboard

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the system clipboard and records its contents into the [ClipboardStore].
 *
 * Invariants:
 * - A clip flagged with the system's "this is sensitive" extra is never captured.
 * - Each clip is stamped by its system timestamp; a clip that has not changed since the last
 *   capture is skipped unless the caller forces a re-read.
 */
object ClipboardCapture {
    private const val EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

    /** Last clip timestamp recorded, so repeated captures of the same clip stay cheap. */
    @Volatile private var lastStamp: Long = 0L

    /**
     * Capture the current clipboard into [store].
     *
     * @param force          ignore the "unchanged since last capture" shortcut and re-read.
     * @return what, if anything, was recorded, so a caller can give the user honest feedback
     *         instead of a silent no-op.
     */
    suspend fun capture(context: Context, store: ClipboardStore, force: Boolean): CaptureResult {
        val app = context.applicationContext
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return CaptureResult.NOTHING

        // A failed clipboard read is treated as "nothing to capture" rather than crashing.
        val description = runCatching { cm.primaryClipDescription }.getOrNull()
            ?: return if (force) CaptureResult.NOTHING else CaptureResult.UNCHANGED

        // The description carries the clip's timestamp; the full clip is only fetched when this
        // is a new copy.
        val stamp = description.timestamp
        if (!force && stamp != 0L && stamp == lastStamp) return CaptureResult.UNCHANGED

        val extras = description.extras
        if (extras != null && extras.getBoolean(EXTRA_IS_SENSITIVE, false)) {
            // Remember it so we do not re-evaluate the same sensitive copy on every open.
            lastStamp = stamp
            return CaptureResult.SENSITIVE
        }

        val clip = runCatching { cm.primaryClip }.getOrNull() ?: return CaptureResult.NOTHING
        lastStamp = stamp
        if (clip.itemCount == 0) return CaptureResult.NOTHING
        val item = clip.getItemAt(0)

        // Decide image vs text from the description's MIME type first, falling back to the
        // content resolver's type for the item's uri.
        val uri = item.uri
        val mime = (0 until description.mimeTypeCount)
            .map { description.getMimeType(it) }
            .firstOrNull { it.startsWith("image/") }
            ?: uri?.let { runCatching { app.contentResolver.getType(it) }.getOrNull() }
                ?.takeIf { it.startsWith("image/") }

        if (uri != null && mime != null) {
            val bytes = withContext(Dispatchers.IO) { readCapped(app, uri) }
                ?: return CaptureResult.TOO_LARGE
            return record(store) { store.addImage(bytes, mime) }
        }

        val text = item.text?.toString()
        if (!text.isNullOrBlank()) {
            return record(store) { store.addText(text) }
        }
        // A uri that is not an image carries nothing we can reproduce as text or an image.
        // Surface it as unsupported rather than a silent no-op.
        return if (uri != null) CaptureResult.UNSUPPORTED else CaptureResult.NOTHING
    }

    /**
     * Run [add] and map its outcome to a [CaptureResult]: null → `TOO_LARGE`; an entry that is
     * present in the store and was already the head before → `MOVED_UP`; anything else → `ADDED`.
     */
    private inline fun record(store: ClipboardStore, add: () -> ClipEntry?): CaptureResult {
        val before = store.items.value.firstOrNull()
        val changed = add()
        if (changed == null) {
            // Nothing was added.
            return CaptureResult.TOO_LARGE
        }
        val after = store.items.value
        val isNewEntry = after.none { it.id == changed.id }
        return when {
            isNewEntry -> CaptureResult.ADDED
            before != null && before.id == changed.id -> CaptureResult.MOVED_UP
            else -> CaptureResult.ADDED
        }
    }

    /**
     * Read a content [uri] fully, aborting once the stream exceeds 12 MiB. Returns the captured
     * bytes, or null when the clip is too large or cannot be read.
     */
    private fun readCapped(app: Context, uri: Uri): ByteArray? {
        val limit = ClipboardStore.MAX_IMAGE_BYTES
        return runCatching {
            app.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    if (out.size() > limit) return@use null
                }
                out.toByteArray()
            }
        }.getOrNull()
    }

}
