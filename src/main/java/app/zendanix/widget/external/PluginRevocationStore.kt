/*
 * Keeps a locally stored list of revoked plugin entries, with the sequence number of the list it
 * came from, and refreshes both from a remote JSON file. refresh fetches the file over HTTPS,
 * parses it and checks its sequence against the stored maximum. Only then does it write the list
 * and the sequence together. Every failing step returns Kept with a reason and leaves the stored
 * values as they were. Readers watch the list through the revoked flow, which decodes the stored
 * JSON on each change.
 */
package app.zendanix.widget.external

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class PluginRevocationStore(private val context: Context) {
    private val revokedKey = stringPreferencesKey("revoked")
    private val sequenceKey = longPreferencesKey("max_seen_sequence")

    /** The revoked entries from the stored list. */
    val revoked: Flow<Set<String>> = context.pluginRevocationStore.data.map { 
        prefs -> decodeRevoked(prefs[revokedKey])
    }

    /** The highest revocation-list sequence applied so far; 0 before the first refresh. */
    suspend fun maxSequence(): Long {
        return context.pluginRevocationStore.data.first()[sequenceKey] ?: 0L
    }

    sealed interface RefreshOutcome {
        data class Applied(val count: Int, val sequence: Long) : RefreshOutcome
        data class Kept(val reason: String) : RefreshOutcome
    }

    /**
     * Each early return yields Kept before any write. sequenceProblem compares the incoming
     * sequence with the stored one, and any non-null problem string stops the update.
     */
    suspend fun refresh(url: String = DEFAULT_REVOCATIONS_URL): RefreshOutcome {
        val json = fetchRevocationList(url)
            ?: return RefreshOutcome.Kept("revocation list fetch failed (cached list kept)")
        val list = parseRevocationList(json)
            ?: return RefreshOutcome.Kept("revocation list is not a valid v2 list (cached list kept)")
        sequenceProblem(list.sequence, maxSequence())?.let { 
            problem -> return RefreshOutcome.Kept(problem)
        }
        // Both keys are written in one edit, so the stored list and its sequence change together.
        context.pluginRevocationStore.edit { prefs ->
            prefs[revokedKey] = encodeRevoked(list.revoked)
            prefs[sequenceKey] = list.sequence
        }
        return RefreshOutcome.Applied(
            count    = list.revoked.size,
            sequence = list.sequence,
        )
    }

    private suspend fun fetchRevocationList(url: String): String? = withContext(Dispatchers.IO) {
        try {
            // An http URL does not give an HttpsURLConnection, so this cast throws and the outer
            // catch returns null.
            val conn = URL(url).openConnection() as HttpsURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout    = TIMEOUT_MS
            conn.requestMethod  = "GET"
            conn.instanceFollowRedirects = true
            try {
                // Any status other than 200 counts as a failed fetch, and disconnect still runs in
                // the finally block.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
                conn.inputStream.use { it.readCappedBytes(MAX_LIST_BYTES) }?.toString(Charsets.UTF_8)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only the first MAX_REVOKED entries are stored. For a 300-entry list, 256 are kept, while
     * Applied.count still reports 300.
     */
    private fun encodeRevoked(revoked: List<String>): String =
        Json.encodeToString(ListSerializer(String.serializer()), revoked.take(MAX_REVOKED))

    /** Decoded [revoked] capped to [MAX_REVOKED]; empty when missing or unreadable. */
    internal fun decodeRevoked(raw: String?): Set<String> = try {
        // Duplicates are removed after truncation, so the set can hold fewer than MAX_REVOKED
        // entries.
        if (raw == null) emptySet()
        else Json.decodeFromString(ListSerializer(String.serializer()), raw).take(MAX_REVOKED).toSet()
    } catch (e: Exception) {
        emptySet()
    }

    companion object {
        const val MAX_LIST_BYTES = 65_536
        const val MAX_REVOKED = 256
        const val TIMEOUT_MS = 10_000

        val DEFAULT_REVOCATIONS_URL: String =
            WidgetCatalogDownloader.DEFAULT_CATALOG_URL.substringBeforeLast('/') + "/revocations.json"
    }
}
