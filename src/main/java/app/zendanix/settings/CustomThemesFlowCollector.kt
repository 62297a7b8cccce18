/*
 * Converts each upstream value into the stored list of custom themes and forwards it to the
 * wrapped downstream collector.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomThemesFlowCollector<T>(
    private val collector: FlowCollector<List<CustomThemeSpec>>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast throws ClassCastException on the first emit if the upstream values
        // are not Preferences.
        val preferences = value as Preferences
        // When the customThemesKey entry is unset, the lookup yields null and deserialize receives
        // that null.
        collector.emit(CustomThemeStore.deserialize(preferences[repository.customThemesKey]))
    }
}
