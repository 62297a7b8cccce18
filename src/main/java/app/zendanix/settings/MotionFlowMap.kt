/*
 * Maps a Preferences flow to a flow of AppearanceMotion values by collecting the source through
 * MotionFlowCollector, once per collect call.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MotionFlowMap(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<AppearanceMotion> {
    override suspend fun collect(collector: FlowCollector<AppearanceMotion>) {
        flow.collect(MotionFlowCollector(collector, repository))
    }
}
