@file:JvmName("CompanionRepositoryKt")

package app.zendanix.companion

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate gives one DataStore per process for the "companion" file; never open that file
 * through a second instance.
 */
internal val Context.companionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "companion",
)
