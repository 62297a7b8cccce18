package app.zendanix.commercial

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences DataStore holding commercial installation data. */
internal val Context.commercialInstallStore by preferencesDataStore(name = "commercial_install")
