package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** The active custom theme id of each snapshot; "" when none is stored. */
class ActiveCustomThemeIdCollector(
    private val collector: FlowCollector<String>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.activeCustomThemeKey] ?: "")
    }
}
