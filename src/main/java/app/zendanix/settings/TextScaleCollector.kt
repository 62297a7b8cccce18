/*
 * Converts each preferences snapshot into a TextScale through parseTextScale and forwards it
 * downstream.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TextScaleCollector(
    private val downstream: FlowCollector<TextScale>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The value is null when unset, and parseTextScale receives it as is.
        downstream.emit(parseTextScale(value[repository.textScaleKey]))
    }
}
