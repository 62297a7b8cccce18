/*
 * Saves or clears the most recently used folder, which is kept as three preference entries: kind,
 * area key and path.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class RecentFolderRecordUpdate(
    private val kind: String?,
    private val path: String?,
    private val repository: SettingsRepository,
    private val areaKey: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // If kind or path is missing, all three entries are cleared together, so no partial record
        // is left behind; areaKey alone does not decide this.
        if (kind == null || path == null) {
            prefs.remove(repository.recentFolderKindKey)
            prefs.remove(repository.recentFolderAreaKeyKey)
            prefs.remove(repository.recentFolderPathKey)
        } else {
            prefs[repository.recentFolderKindKey] = kind
            // A null area key is stored as the literal "default".
            prefs[repository.recentFolderAreaKeyKey] = areaKey ?: "default"
            prefs[repository.recentFolderPathKey] = path
        }
    }
}
