/*
 * Suspend edit block that saves the full list of custom themes as one serialized preference value,
 * or clears it.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class CustomThemesUpdate(
    private val themes: List<CustomThemeSpec>?,
    private val repository: SettingsRepository,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // A null list and an empty list are handled the same way.
        if (themes.isNullOrEmpty()) {
            // With no custom themes left, the active selection is dropped as well.
            prefs.remove(repository.customThemesKey)
            prefs.remove(repository.activeCustomThemeKey)
        } else {
            // The active theme id is not touched on this path; only the serialized list is
            // rewritten.
            prefs[repository.customThemesKey] = CustomThemeStore.serialize(themes)
        }
    }
}
