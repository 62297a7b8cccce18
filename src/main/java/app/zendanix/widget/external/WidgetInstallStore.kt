package app.zendanix.widget.external

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.io.File

/** Separate DataStore for the installed-plugin catalog. */
private val Context.widgetCatalogStore: DataStore<Preferences> by preferencesDataStore(
  name = "widget_catalog",
)

/** Where plugin dex files live: an app-private directory. */
fun pluginDexDirectory(context: Context): File = File(context.filesDir, "plugins")
