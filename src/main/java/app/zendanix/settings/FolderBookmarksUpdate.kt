/*
 * Suspend edit block that stores folder bookmarks as a JSON string in preferences, or clears them.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class FolderBookmarksUpdate(
    private val json: String?,
    private val repository: SettingsRepository,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // A null string removes the stored bookmarks.
        if (json == null) prefs.remove(repository.folderBookmarksKey)
        else prefs[repository.folderBookmarksKey] = json
    }
}
