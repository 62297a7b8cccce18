package app.zendanix.commercial

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import java.util.Base64

private val Context.commercialEntitlementStore by preferencesDataStore(name = "commercial_entitlement")

/**
 * Entitlement persistence in its own DataStore.
 *
 * Holds the raw PSH token this phone was entitled with. [maxSeenRev] is the anti-rollback
 * high-water mark: once we have seen `rev: R` we refuse anything older.
 *
 * Encrypted at rest with [Vault].
 */
class EntitlementStore(
    private val context: Context,
    private val vault: Vault,
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun load(): StoredEntitlement? {
        val prefs = context.commercialEntitlementStore.data.first()
        val encrypted = prefs[KEY] ?: return null
        return try {
            val bytes = vault.decrypt(
                Base64.getUrlDecoder().decode(encrypted),
            )
            json.decodeFromString(
                StoredEntitlement.serializer(),
                String(bytes, Charsets.UTF_8),
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Store a freshly-verified [token], raising [maxSeenRev] monotonically. Callers must only pass
     * a token that already passed [EntitlementVerifier.verify] with a `Verified` result, so a lower
     * rev can never overwrite a higher one: we take the max.
     */
    suspend fun record(token: String, claims: EntitlementClaims) {
        val previous = load()
        val newMax = maxOf(previous?.maxSeenRev ?: 0L, claims.rev)
        val blob = json.encodeToString(
            StoredEntitlement.serializer(),
            StoredEntitlement(token, newMax),
        ).toByteArray(Charsets.UTF_8)
        val encoded = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(vault.encrypt(blob))
        context.commercialEntitlementStore.edit { it[KEY] = encoded }
    }

    suspend fun maxSeenRev(): Long = load()?.maxSeenRev ?: 0L

    suspend fun clear() {
        context.commercialEntitlementStore.edit { it.remove(KEY) }
    }

    private companion object {
        val KEY = stringPreferencesKey("entitlement_v1")
    }
}
