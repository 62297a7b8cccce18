package app.zendanix.commercial

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * [InstallationIdentitySource] backed by a random UUID persisted in the commercial install store.
 *
 * On each read the stored value is replaced with a fresh UUID if it is missing, blank or not a
 * valid UUID; the stored value is then returned.
 */
class DeviceInstallIdSource(
    private val context: Context,
) : InstallationIdentitySource {

    override suspend fun installId(): String {
        val store = context.commercialInstallStore
        // Checking and writing inside one edit transaction means concurrent first calls end up
        // with a single stored id rather than each writing its own.
        store.edit { preferences ->
            val existing = preferences[KEY]
            if (existing.isNullOrBlank() || !isUuid(existing)) {
                preferences[KEY] = UUID.randomUUID().toString()
            }
        }
        return context.commercialInstallStore.data.first()[KEY]
            ?: UUID.randomUUID().toString()
    }

    private fun isUuid(raw: String): Boolean {
        return try {
            // Malformed text makes fromString throw IllegalArgumentException, which counts as
            // invalid so the stored value gets replaced.
            UUID.fromString(raw)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    private companion object {
        val KEY: Preferences.Key<String> = stringPreferencesKey("install_id")
    }
}
