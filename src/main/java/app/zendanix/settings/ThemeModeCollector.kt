/*
 * Maps each preferences snapshot to a ThemeMode by passing the stored theme value, null when the
 * key is absent, to parseThemeMode.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(
    private val collector: FlowCollector<ThemeMode>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(parseThemeMode(value[repository.themeModeKey]))
    }
}
