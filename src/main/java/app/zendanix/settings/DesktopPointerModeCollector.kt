package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import app.zendanix.gui.DesktopPointerMode
import kotlinx.coroutines.flow.FlowCollector

/** The stored pointer mode by name; absent or unknown reads as TOUCH. */
class DesktopPointerModeCollector(
    private val collector: FlowCollector<DesktopPointerMode>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[repository.desktopPointerModeKey]
        collector.emit(DesktopPointerMode.entries.firstOrNull { it.name == raw } ?: DesktopPointerMode.TOUCH)
    }
}
