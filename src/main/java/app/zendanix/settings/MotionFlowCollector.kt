/*
 * Parses the stored motion preference from each upstream Preferences value and emits the resulting
 * AppearanceMotion downstream.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MotionFlowCollector<T>(
    private val collector: FlowCollector<AppearanceMotion>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An unset motionKey makes the lookup null, and parseAppearanceMotion receives that null.
        collector.emit(parseAppearanceMotion(preferences[repository.motionKey]))
    }
}
