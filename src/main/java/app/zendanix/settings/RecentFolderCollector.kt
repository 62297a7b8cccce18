/*
 * Maps each preferences snapshot to a raw (kind, areaKey, path) triple and emits it downstream.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecentFolderCollector(
    private val collector: FlowCollector<Triple<String?, String?, String?>>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Each element is null on its own when its key is absent, so partial triples pass through
        // unchecked.
        collector.emit(
            Triple(
                value[repository.recentFolderKindKey],
                value[repository.recentFolderAreaKeyKey],
                value[repository.recentFolderPathKey],
            ),
        )
    }
}
