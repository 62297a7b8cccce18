package app.zendanix.widget

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate keeps one DataStore per process; duplicate instances for one file throw.
 */
private val Context.homeWidgetsDataStore: DataStore<Preferences> by preferencesDataStore(name = "home_widgets")

/**
 * The Home dock's stored state: the ordered Home app ids (default `["todo"]`) and the selected
 * app id. Ids are `[a-z][a-z0-9-]` words, stored comma-joined so their order is kept.
 */
class HomeApplicationRepository(application: Application) {
    private val store = application.homeWidgetsDataStore
    private val idsKey = stringPreferencesKey("home_app_ids")
    private val selectedKey = stringPreferencesKey("selected_app_id")

    /** The ordered dock ids; the default set until the user changes it (an empty dock stays empty). */
    val homeAppIds: Flow<List<String>> = store.data.map { prefs ->
        prefs[idsKey]?.let { raw -> raw.split(',').filter { it.isNotEmpty() } } ?: DEFAULT_IDS
    }

    /** The selected app id, or null before one is stored. */
    val selectedAppId: Flow<String?> = store.data.map { prefs -> prefs[selectedKey] }

    suspend fun setHomeAppIds(ids: List<String>) {
        store.edit { prefs -> prefs[idsKey] = ids.joinToString(",") }
    }

    suspend fun setSelectedAppId(id: String) {
        store.edit { prefs -> prefs[selectedKey] = id }
    }

    /** Back to the default dock; the selection is cleared with it. */
    suspend fun restoreDefault() {
        store.edit { prefs ->
            prefs.remove(idsKey)
            prefs.remove(selectedKey)
        }
    }

    companion object {
        val DEFAULT_IDS = listOf("todo")
    }
}
