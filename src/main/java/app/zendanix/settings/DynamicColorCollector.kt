/*
 * Converts each Preferences value to the dynamic-color flag and forwards it downstream. The check
 * compares exact, case-sensitive text, so a stored "False" still yields true.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DynamicColorCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast throws ClassCastException on the first emit if the upstream values
        // are not Preferences.
        val preferences = value as Preferences
        // Enabled unless explicitly stored as "false"
        collector.emit(preferences[repository.dynamicKey] != "false")
    }
}
