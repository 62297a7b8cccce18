package app.zendanix.widget.notes

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Decoding is defensive: a missing or corrupt blob yields an empty list
 * rather than throwing.
 */
internal object NotesCodec {
    /**
     * Blobs with extra fields still decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(notes: List<StickyNote>): String =
        json.encodeToString(ListSerializer(StickyNote.serializer()), notes)

    fun decode(raw: String?): List<StickyNote> {
        if (raw == null) return emptyList()
        val parsed = try {
            json.decodeFromString(ListSerializer(StickyNote.serializer()), raw)
        } catch (e: Exception) {
            null
        } ?: return emptyList()
        // Duplicates drop before the cap, so 150 notes with 60 repeated ids keep all 90 unique
        // ones.
        return sanitize(parsed)
    }

    /**
     * Blank ids dropped, titles trimmed + capped, bodies capped, duplicate
     * ids collapsed first-wins, and the list capped.
     */
    fun sanitize(parsed: List<StickyNote>): List<StickyNote> =
        parsed
            .asSequence()
            .filter { it.id.isNotBlank() }
            .map { note ->
                note.copy(
                    title = note.title.trim().take(200),
                    body = note.body.take(10000),
                )
            }
            .distinctBy { it.id }
            .take(100)
            .toList()
}
