package app.zendanix.widget.external

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.serialization.json.Json

/** The stored revocation list and the highest sequence applied. */
internal val Context.pluginRevocationStore: DataStore<Preferences> by preferencesDataStore(name = "plugin_revocations")

private val revocationJson = Json { ignoreUnknownKeys = true }

/** The list in [text] when it is a well-formed list of the supported format version, else null. */
fun parseRevocationList(text: String): PluginRevocationList? {
    val dto = try {
        revocationJson.decodeFromString(RevocationListDto.serializer(), text)
    } catch (_: Exception) {
        return null
    }
    if (dto.formatVersion != RevocationListDto.SUPPORTED_FORMAT_VERSION) return null
    return dto.toModel()
}

/** Rollback guard: a list older than the newest one applied is refused. */
fun sequenceProblem(sequence: Long, maxSeen: Long): String? =
    if (sequence < maxSeen) "revocation list sequence $sequence is older than $maxSeen (cached list kept)" else null

/** The whole stream when it holds at most [max] bytes, else null. */
fun InputStream.readCappedBytes(max: Int): ByteArray? {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val n = read(buffer)
        if (n < 0) return out.toByteArray()
        if (out.size() + n > max) return null
        out.write(buffer, 0, n)
    }
}
