package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TextScalePercentCollector(
    private val downstream: FlowCollector<Int>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    /**
     * The percent key always wins when present; the legacy scale is read only when it is absent.
     */
    override suspend fun emit(value: Preferences) {
        // A stored percent is clamped; otherwise it is derived from the legacy text scale setting.
        val percent = value[repository.textScalePercentKey]?.let { TextScaleBounds.clamp(it) }
            ?: TextScaleBounds.fromLegacy(parseTextScale(value[repository.textScaleKey]))
        downstream.emit(percent)
    }
}
