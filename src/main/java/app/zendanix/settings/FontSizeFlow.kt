/*
 * Exposes a preferences flow as a flow of font sizes by wrapping each collector in
 * FontSizeCollector.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FontSizeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call starts a new upstream collection with its own wrapper.
        upstream.collect(FontSizeCollector(collector, repository))
    }
}
