/*
 * Keeps two lists in one Preferences DataStore, each stored as a JSON string under its own key.
 * Widget manifests go through WidgetInstallCodec, which drops invalid entries and duplicate ids
 * and caps the list on read. Plugin installs are encoded here and only deduplicated on read. Every
 * change is a decode, modify and encode inside one store.edit transaction. Each flow re-decodes on
 * every store emission.
 */
package app.zendanix.widget.external

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/** Separate DataStore for the installed-plugin catalog. */
private val Context.widgetCatalogStore: DataStore<Preferences> by preferencesDataStore(
  name = "widget_catalog",
)

/** Where plugin dex files live: an app-private directory. */
fun pluginDexDirectory(context: Context): File = File(context.filesDir, "plugins")

/**
 * The installed custom widgets ([WidgetManifest]s, through [WidgetInstallCodec]) and the installed
 * plugins ([PluginInstall]s), one id per slot.
 */
class WidgetInstallStore(context: Context) {
    private val store = context.applicationContext.widgetCatalogStore
    private val manifestsKey = stringPreferencesKey("installed")
    private val pluginsKey = stringPreferencesKey("installed_plugins")
    private val json = Json { ignoreUnknownKeys = true }
    private val pluginList = ListSerializer(PluginInstall.serializer())

    val installed: Flow<List<WidgetManifest>> = store.data.map { WidgetInstallCodec.decode(it[manifestsKey]) }

    val installedPlugins: Flow<List<PluginInstall>> = store.data.map { decodePlugins(it[pluginsKey]) }

    suspend fun install(manifest: WidgetManifest) {
        // Because decode drops invalid entries and duplicates, any install also writes back the
        // cleaned list; a new id arriving when 12 are stored throws from the codec's check.
        store.edit { it[manifestsKey] = WidgetInstallCodec.encode(WidgetInstallCodec.install(WidgetInstallCodec.decode(it[manifestsKey]), manifest)) }
    }

    /** A plugin with the same id is replaced; the plugin slot holds at most [WidgetInstallCodec.MAX_INSTALLED]. */
    suspend fun installPlugin(install: PluginInstall) {
        store.edit { prefs ->
            val current = decodePlugins(prefs[pluginsKey])
            // A replacement always passes; a new id passes only below the limit. For example, with
            // 12 stored plugins a new id throws IllegalStateException, and the edit leaves the
            // stored data unchanged.
            check(current.any { it.id == install.id } || current.size < WidgetInstallCodec.MAX_INSTALLED) {
                "plugin limit (${WidgetInstallCodec.MAX_INSTALLED}) reached — remove one before installing another"
            }
            // The replaced plugin moves to the end of the list.
            prefs[pluginsKey] = json.encodeToString(pluginList, current.filterNot { it.id == install.id } + install)
        }
    }

    suspend fun remove(id: String) {
        // An unknown id still rewrites the stored value, now in its decoded and cleaned form.
        store.edit { it[manifestsKey] = WidgetInstallCodec.encode(WidgetInstallCodec.decode(it[manifestsKey]).filterNot { m -> m.id == id }) }
    }

    suspend fun removePlugin(id: String) {
        store.edit { it[pluginsKey] = json.encodeToString(pluginList, decodePlugins(it[pluginsKey]).filterNot { p -> p.id == id }) }
    }

    // A missing or corrupt value reads as an empty list; for duplicate ids, the first occurrence
    // wins.
    private fun decodePlugins(raw: String?): List<PluginInstall> =
        if (raw.isNullOrEmpty()) emptyList()
        else try { json.decodeFromString(pluginList, raw).distinctBy { it.id } } catch (_: Exception) { emptyList() }
}
