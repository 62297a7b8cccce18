/*
 * Suspend edit block that stores an optional card scale override in preferences, accepting only
 * values inside the repository's allowed range.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class CardScaleOverrideUpdate(
    private val scale: Float?,
    private val repository: SettingsRepository,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // A missing or out-of-range scale clears the override.
        if (scale == null || scale !in repository.CARD_SCALE_RANGE) {
            prefs.remove(repository.cardScaleOverrideKey)
        } else {
            // An in-range value replaces whatever override was stored before under the same key.
            prefs[repository.cardScaleOverrideKey] = scale
        }
    }
}
