/*
 * Presents a preferences flow as text scale percentages by passing each snapshot through
 * TextScalePercentCollector.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TextScalePercentFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect subscribes upstream again with a new wrapper.
        upstream.collect(TextScalePercentCollector(collector, repository))
    }
}
