package app.zendanix.widget

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.stringSetKey

// The plugin-install consent journal.
private val Context.pluginConsentStore by preferencesDataStore(name = "plugin_consents")

/**
 * Renaming this key orphans consents already stored under the old name.
 */
private val consentedKey = stringSetKey("consented_plugin_versions")
