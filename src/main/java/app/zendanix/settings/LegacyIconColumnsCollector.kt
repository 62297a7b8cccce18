/*
 * Maps each preferences snapshot to an IconColumns value by passing the stored icon column value,
 * null when absent, to parseIconColumns.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LegacyIconColumnsCollector(
    private val collector: FlowCollector<IconColumns>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(parseIconColumns(value[repository.iconColumnsKey]))
    }
}
