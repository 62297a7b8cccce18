package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The persisted recent folder, as a raw (kind, areaKey, path) triple.
 */
class RecentFolderFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Triple<String?, String?, String?>> {
    /**
     * No parsing happens here. Each part of the triple is emitted as stored, and each may be null
     * on its own.
     */
    override suspend fun collect(collector: FlowCollector<Triple<String?, String?, String?>>) {
        upstream.collect(RecentFolderCollector(collector, repository))
    }
}
