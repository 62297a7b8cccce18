/*
 * Adapts a preferences flow into a flow of TextScale values by wrapping each collector in
 * TextScaleCollector.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TextScaleFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<TextScale> {
    override suspend fun collect(collector: FlowCollector<TextScale>) {
        // Every collect call subscribes upstream again with a new wrapper.
        upstream.collect(TextScaleCollector(collector, repository))
    }
}
