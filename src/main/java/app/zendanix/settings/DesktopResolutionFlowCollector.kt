/*
 * Reads the desktop resolution entry from each preference snapshot and forwards the parsed result
 * downstream.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import app.zendanix.gui.DesktopResolution
import kotlinx.coroutines.flow.FlowCollector

public class DesktopResolutionFlowCollector<T>(
    private val collector: FlowCollector<DesktopResolution>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw value is null when the key is absent, and it is passed to parse unchanged.
        collector.emit(DesktopResolution.parse(value[repository.desktopResolutionKey]))
    }
}
