package app.zendanix.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * preferencesDataStore yields one instance per process; two DataStores on the same file would
 * conflict.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
