/*
 * Exposes the active custom theme id as a cold String flow: each collect re-collects the
 * Preferences source through ActiveCustomThemeIdCollector, which receives the downstream collector
 * and repository.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveCustomThemeIdFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ActiveCustomThemeIdCollector(collector, repository))
    }
}
