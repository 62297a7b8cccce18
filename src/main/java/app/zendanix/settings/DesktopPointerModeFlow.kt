/*
 * Turns the preferences snapshot flow into DesktopPointerMode values: each collect starts a new
 * upstream collection through a DesktopPointerModeCollector given the downstream collector and the
 * repository.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import app.zendanix.gui.DesktopPointerMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DesktopPointerModeFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<DesktopPointerMode> {
    override suspend fun collect(collector: FlowCollector<DesktopPointerMode>) {
        flow.collect(DesktopPointerModeCollector(collector, repository))
    }
}
