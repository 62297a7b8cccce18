package app.zendanix.settings

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * JSON-serialized persistence for the user library of custom themes. The whole
 * list is stored as ONE JSON string under [KEY].
 *
 * Reads are defensive: a blank, malformed, or forward-incompatible value
 * deserializes to an empty list rather than throwing.
 */
object CustomThemeStore {

    /** The datastore key backing the custom-theme library. */
    const val KEY = "custom_themes"

    // ignoreUnknownKeys so a value carrying fields this build doesn't know
    // still deserializes.
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(CustomThemeSpec.serializer())

    /** JSON-encode the library for storage, sanitizing every spec. */
    fun serialize(themes: List<CustomThemeSpec>): String =
        json.encodeToString(serializer, themes.map(CustomThemeSpec::sanitized))

    /**
     * Decode a stored library. Blank or malformed input -> empty list, never
     * throws. Ids are trimmed, specs with an empty or repeated id are dropped,
     * every remaining spec is run through [CustomThemeSpec.sanitized], and the
     * result is capped to [CustomThemeSpec.MAX_COUNT] entries.
     */
    fun deserialize(raw: String?): List<CustomThemeSpec> {
        // Null and blank return early without calling the decoder.
        if (raw.isNullOrBlank()) return emptyList()
        // Decoding is all-or-nothing: any failure on the list yields an empty list, not a partial
        // one.
        return runCatching { json.decodeFromString(serializer, raw) }
            .getOrDefault(emptyList())
            .asSequence()
            .mapNotNull { spec ->
                val id = spec.id.trim()
                if (id.isEmpty()) return@mapNotNull null
                // Ids are trimmed before distinctBy, so " a" and "a" count as one id and the first
                // wins. The MAX_COUNT cap applies after duplicates are removed.
                spec.copy(id = id).sanitized()
            }
            .distinctBy { it.id }
            .take(CustomThemeSpec.MAX_COUNT)
            .toList()
    }
}
