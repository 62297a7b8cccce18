@file:JvmName("CompanionRepositoryKt")

package app.zendanix.companion

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.zendanix.launchers.mergeBuiltInCompanionSeeds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The delegate gives one DataStore per process for the "companion" file; never open that file
 * through a second instance.
 */
internal val Context.companionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "companion",
)

/**
 * The companion definitions, kept as JSON in the "companion" DataStore. The built-in companions
 * are merged in on every read and written once by [seed].
 */
class CompanionRepository(context: Context) {
    private val dataStore = context.applicationContext.companionDataStore
    private val definitionsKey = stringPreferencesKey("definitions")
    private val serializer = ListSerializer(CompanionDef.serializer())

    private fun decode(raw: String?): List<CompanionDef> =
        raw?.let { runCatching { Json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    val definitions: Flow<List<CompanionDef>> =
        dataStore.data.map { mergeBuiltInCompanionSeeds(decode(it[definitionsKey])) }

    /** Stores the built-in companions that are missing from the store. */
    suspend fun seed() {
        dataStore.edit { prefs ->
            val stored = decode(prefs[definitionsKey])
            val merged = mergeBuiltInCompanionSeeds(stored)
            if (merged != stored || prefs[definitionsKey] == null) {
                prefs[definitionsKey] = Json.encodeToString(serializer, merged)
            }
        }
    }
}
