package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * The persisted folder bookmarks, as the stored value, or null when the
 * key is absent.
 */
class FolderBookmarksCollector(
    private val collector: FlowCollector<String?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null (key absent) stays distinct from a stored empty set. No default value is
        // substituted.
        collector.emit(value[repository.folderBookmarksKey])
    }
}
