/*
 * Presents the dynamic-color setting as a cold Boolean flow by collecting the Preferences source
 * through DynamicColorCollector on each collect call.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DynamicColorFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DynamicColorCollector(collector, repository))
    }
}
