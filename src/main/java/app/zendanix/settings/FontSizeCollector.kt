/*
 * Turns each preferences snapshot into a font size and passes it to the downstream collector.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FontSizeCollector(
    private val downstream: FlowCollector<Int>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing font size entry yields 28.
        downstream.emit(value[repository.fontSizeKey] ?: 28)
    }
}
