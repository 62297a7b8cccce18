package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Adapts the DataStore preferences [Flow] to the icon column setting. */
class IconColumnsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<IconColumns> {
    /**
     * Each collect subscribes to the upstream again, so every collector gets its own stream of
     * parsed values.
     */
    override suspend fun collect(collector: FlowCollector<IconColumns>) {
        upstream.collect(LegacyIconColumnsCollector(collector, repository))
    }
}
