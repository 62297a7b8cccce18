package app.zendanix.clipboard

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Local clipboard history. Text entries are stored inline in a single JSON
 * index; image entries are stored as files in an `images/` directory next to
 * it and only their relative filenames go into the index.
 *
 * Every mutation rewrites the whole index (write-to-temp then rename, with a
 * copy fallback) and emits a fresh snapshot on [items], pinned entries first,
 * then newest first.
 *
 * Dedupe is content-hash based: re-adding identical content just bumps the
 * existing entry's savedAt back to the front. The most recent [maxUnpinned]
 * unpinned entries are kept; pinned entries are exempt from the cap and from
 * [clearUnpinned].
 */
class ClipboardStore(
    private val dir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxUnpinned: Int = DEFAULT_MAX_UNPINNED,
) {
    private val indexFile = File(dir, "index.json")
    private val imagesDir = File(dir, "images")
    private val json = Json { ignoreUnknownKeys = true }
    private val _items = MutableStateFlow<List<ClipEntry>>(emptyList())

    /** Pinned-first, then newest-first snapshot, recomputed after every mutation. */
    val items: StateFlow<List<ClipEntry>> = _items.asStateFlow()

    private var counter = 0

    init {
        load()
    }

    /** Store a text entry. Returns null if [text] is blank. */
    @Synchronized
    fun addText(text: String): ClipEntry? {
        if (text.isBlank()) return null
        // Truncate oversized pastes to MAX_TEXT_CHARS.
        val capped = if (text.length > MAX_TEXT_CHARS) text.take(MAX_TEXT_CHARS) else text
        // The hash covers the truncated text, so two pastes sharing their first MAX_TEXT_CHARS
        // characters count as one entry.
        val hash = sha256(capped.toByteArray())
        return upsert(hash) { id, now ->
            ClipEntry(
                id = id, kind = ClipKind.TEXT, text = capped,
                size = capped.length.toLong(), savedAt = now, hash = hash,
            )
        }
    }

    /** Store an image entry. Returns null if [bytes] is empty or too big. */
    @Synchronized
    fun addImage(bytes: ByteArray, mime: String): ClipEntry? {
        if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES) return null
        val hash = sha256(bytes)
        return upsert(hash) { id, now ->
            imagesDir.mkdirs()
            val fileName = "$id.${extensionFor(mime)}"
            File(imagesDir, fileName).writeBytes(bytes)
            ClipEntry(
                id = id, kind = ClipKind.IMAGE, file = fileName, mime = mime,
                size = bytes.size.toLong(), savedAt = now, hash = hash,
            )
        }
    }

    @Synchronized
    fun togglePin(id: String) = update { list ->
        list.map { if (it.id == id) it.copy(pinned = !it.pinned) else it }
    }

    @Synchronized
    fun delete(id: String) {
        val entry = _items.value.find { it.id == id } ?: return
        // The file goes first and its delete result is ignored; the index entry is removed either
        // way.
        entry.file?.let { File(imagesDir, it).delete() }
        update { list -> list.filterNot { it.id == id } }
    }

    /** Removes every unpinned entry (and their image files); keeps pinned. */
    @Synchronized
    fun clearUnpinned() {
        _items.value.filterNot { it.pinned }.forEach { e ->
            e.file?.let { File(imagesDir, it).delete() }
        }
        update { list -> list.filter { it.pinned } }
    }

    /** The image file for an entry, or null for text entries / missing files. */
    fun imageFile(entry: ClipEntry): File? {
        val name = entry.file ?: return null
        return File(imagesDir, name).takeIf { it.isFile }
    }

    private fun upsert(hash: String, create: (id: String, now: Long) -> ClipEntry): ClipEntry {
        val now = clock()
        val existing = _items.value.find { it.hash == hash }
        // A duplicate keeps its id, pin state and image file; only savedAt moves, and create
        // (which writes image bytes) runs only for new content.
        val entry = existing?.copy(savedAt = now) ?: create(newId(now), now)
        val next = (_items.value.filter { it.id != entry.id } + entry)
        commit(trim(next))
        return entry
    }

    /**
     * Enforces the retention policy on a list: keeps every pinned entry plus
     * the newest [maxUnpinned] unpinned ones, deleting image files for the
     * rest.
     */
    private fun trim(list: List<ClipEntry>): List<ClipEntry> {
        val ordered = ordered(list)
        val unpinned = ordered.filterNot { it.pinned }
        // The list is newest-first, so with maxUnpinned = 60 and 61 unpinned entries, only the
        // oldest is dropped.
        val dropped = unpinned.drop(maxUnpinned)
        dropped.forEach { e -> e.file?.let { File(imagesDir, it).delete() } }
        return ordered - dropped.toSet()
    }

    private fun ordered(list: List<ClipEntry>) =
        list.sortedWith(compareByDescending<ClipEntry> { it.pinned }.thenByDescending { it.savedAt })

    private fun update(change: (List<ClipEntry>) -> List<ClipEntry>) = commit(ordered(change(_items.value)))

    private fun commit(list: List<ClipEntry>) {
        // The snapshot is published before the disk write, and runCatching swallows write
        // failures, so items can be ahead of index.json.
        _items.value = list
        runCatching {
            dir.mkdirs()
            val tmp = File(dir, "index.json.tmp")
            tmp.writeText(json.encodeToString(ListSerializer(ClipEntry.serializer()), list))
            // Swap tmp into place; if the rename fails, copy the content over instead.
            if (!tmp.renameTo(indexFile)) {
                indexFile.writeText(tmp.readText())
                tmp.delete()
            }
        }
    }

    private fun load() {
        // A missing, unreadable or malformed index gives an empty history instead of failing the
        // constructor.
        val loaded: List<ClipEntry> = runCatching {
            if (indexFile.isFile)
                json.decodeFromString(ListSerializer(ClipEntry.serializer()), indexFile.readText())
            else emptyList()
        }.getOrDefault(emptyList())
        // Drop image entries whose file is missing.
        val valid = loaded.filter { e ->
            e.kind == ClipKind.TEXT || (e.file != null && File(imagesDir, e.file).isFile)
        }
        // Loading does not trim, so an index over the cap stays that size until the next add.
        _items.value = ordered(valid)
    }

    // The counter separates ids made in the same millisecond, e.g. now = 1000 and counter 0 give
    // "crs0".
    private fun newId(now: Long) = "c" + now.toString(36) + (counter++).toString(36)

    companion object {
        const val DEFAULT_MAX_UNPINNED = 60
        /** Largest image we keep (bytes). */
        const val MAX_IMAGE_BYTES = 12 * 1024 * 1024
        /** Largest text clip kept (chars). Larger pastes are truncated. */
        const val MAX_TEXT_CHARS = 200_000

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Compact relative age for the clipboard rows (now / 5m / 2h / 3d). */
        fun age(savedAt: Long, now: Long): String {
            // A savedAt in the future, from clock changes, is clamped to zero and shows as "now".
            val s = ((now - savedAt) / 1000).coerceAtLeast(0)
            return when {
                s < 45 -> "now"
                // Minutes round to nearest, so 89 s shows "1m" and 90 s "2m"; hours and days
                // truncate.
                s < 3600 -> "${(s + 30) / 60}m"
                s < 86400 -> "${s / 3600}h"
                else -> "${s / 86400}d"
            }
        }

        /** Maps a MIME type to a file extension, with a safe fallback. */
        fun extensionFor(mime: String): String = when (mime.lowercase().substringBefore(';').trim()) {
            "image/png" -> "png"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "image/heic", "image/heif" -> "heic"
            "image/bmp" -> "bmp"
            else -> "img"
        }
    }
}
