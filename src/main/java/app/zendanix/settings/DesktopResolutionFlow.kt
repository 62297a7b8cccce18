/*
 * Maps a stream of preference snapshots to a stream of desktop resolutions, parsing the stored
 * value once per snapshot.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import app.zendanix.gui.DesktopResolution
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class DesktopResolutionFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<DesktopResolution> {
    override suspend fun collect(collector: FlowCollector<DesktopResolution>) {
        // Nothing is read until collect is called; each upstream snapshot then goes through
        // DesktopResolutionFlowCollector into the caller's collector.
        upstream.collect(DesktopResolutionFlowCollector<Preferences>(collector, repository))
    }
}
