/*
 * Stores or clears the active custom theme id as a suspend edit block applied to mutable
 * preferences.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ActiveCustomThemeIdUpdate(
    private val id: String?,
    private val repository: SettingsRepository,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // A null id removes the key instead of storing a value.
        if (id == null) prefs.remove(repository.activeCustomThemeKey)
        else prefs[repository.activeCustomThemeKey] = id
    }
}
