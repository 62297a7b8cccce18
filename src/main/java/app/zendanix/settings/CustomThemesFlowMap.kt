/*
 * Maps a Preferences flow to a flow of custom theme lists by routing every upstream emission
 * through CustomThemesFlowCollector; each collect restarts the upstream collection.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomThemesFlowMap(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<List<CustomThemeSpec>> {
    override suspend fun collect(collector: FlowCollector<List<CustomThemeSpec>>) {
        flow.collect(CustomThemesFlowCollector(collector, repository))
    }
}
