package app.zendanix.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process; duplicate instances for one file throw.
 */
private val Context.homeWidgetsDataStore: DataStore<Preferences> by preferencesDataStore(name = "home_widgets")
