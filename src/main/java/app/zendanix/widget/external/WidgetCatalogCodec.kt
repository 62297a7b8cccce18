package app.zendanix.widget.external

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Parses and sanitizes a widget catalog off the wire, validating the on-the-wire shape of the
 * `index.json` catalog entries ([WidgetCatalogEntry]).
 */
object WidgetCatalogCodec {

    /**
     * Lenient JSON: unknown keys are ignored.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parse the `index.json` text into a [WidgetCatalog]. Returns null on any JSON/shape error.
     */
    fun parse(text: String): WidgetCatalog? =
        try {
            json.decodeFromString<WidgetCatalog>(text)
        } catch (_: Exception) {
            null
        }

    /**
     * Parse the text into a raw [JsonObject]. Returns null on a JSON error or a non-object root.
     */
    fun parseRaw(text: String): JsonObject? =
        try {
            // A valid array or primitive root becomes null instead of throwing.
            json.parseToJsonElement(text) as? JsonObject
        } catch (_: Exception) {
            null
        }

    /**
     * Drop any entries that fail the defensive shape checks. Keeps the first entry per id.
     */
    fun sanitize(catalog: WidgetCatalog): WidgetCatalog {
        // Filtering runs before distinctBy, so a malformed entry cannot shadow a later valid entry
        // with the same id.
        val cleaned = catalog.widgets
            .filter { entry ->
                idRegex.matches(entry.id) &&
                    entry.name.isNotEmpty() &&
                    semverRegex.matches(entry.version) &&
                    semverRegex.matches(entry.minAppVersion) &&
                    isSafeRelativePath(entry.file) &&
                    (entry.plugin == null || pluginRefProblem(entry.plugin) == null) &&
                    // An advertised security field must be well-formed.
                    (entry.apiVersion == null || entry.apiVersion > 0) &&
                    (entry.publisher == null || entry.publisher.kid.isNotEmpty()) &&
                    (entry.signature == null || entry.signature.isNotEmpty())
            }
            .distinctBy { it.id }
        // formatVersion and sequence are copied unchanged; only the entry list is filtered.
        return WidgetCatalog(
            widgets = cleaned,
            formatVersion = catalog.formatVersion,
            sequence = catalog.sequence,
        )
    }

    // Shape regexes: widget ids and semver.
    internal val idRegex = Regex("[a-z][a-z0-9-]{1,31}")
    /**
     * matches needs the whole string to match, so "v1.2.3" and "1.2.3-beta" are rejected. Ids are
     * 2–32 characters and start with a lowercase letter.
     */
    internal val semverRegex = Regex("\\d+\\.\\d+\\.\\d+")
}
