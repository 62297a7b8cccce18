/*
 * Defines a Context-scoped preferences DataStore named plugin_consents and a string-set key for
 * it.
 */
package app.zendanix.widget

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.stringSetPreferencesKey

// The plugin-install consent journal.
internal val Context.pluginConsentStore by preferencesDataStore(name = "plugin_consents")

/**
 * Its value is a set, so repeated entries collapse.
 */
internal val consentedKey = stringSetPreferencesKey("consented_plugin_versions")
