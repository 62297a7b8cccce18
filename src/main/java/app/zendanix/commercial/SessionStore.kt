/*
 * Keeps one encrypted session record in a Preferences DataStore. Save serializes the session to
 * JSON, encrypts it through the vault and Base64-encodes the result under one key; load reverses
 * those steps, and clear removes that key.
 */
package app.zendanix.commercial

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The delegate keeps one DataStore instance for this file, which DataStore requires per process.
 */
private val Context.commercialSessionStore by preferencesDataStore(name = "commercial_session")

internal class SessionStore(
    private val context: Context,
    private val vault: Vault,
) {
    // ignoreUnknownKeys lets load accept stored JSON carrying fields StoredSession lacks.
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun load(): StoredSession? {
        val encoded = context.commercialSessionStore.data.first()[KEY] ?: return null
        // Any decode, decryption or parse failure yields null, the same as no stored session.
        return try {
            // The URL-safe decoder accepts the unpadded text that save writes.
            val bytes = Base64.getUrlDecoder().decode(encoded)
            val plain = vault.decrypt(bytes)
            json.decodeFromString<StoredSession>(plain.toString(Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
    }

    // The session JSON is encrypted by the vault and stored as unpadded URL-safe Base64.
    suspend fun save(session: StoredSession) {
        val plain = json.encodeToString(session).toByteArray(Charsets.UTF_8)
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(vault.encrypt(plain))
        context.commercialSessionStore.edit { prefs -> prefs[KEY] = encoded }
    }

    suspend fun clear() {
        context.commercialSessionStore.edit { prefs -> prefs.remove(KEY) }
    }

    private companion object {
        val KEY = stringPreferencesKey("session_v1")
    }
}
