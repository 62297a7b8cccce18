/*
 * Reads the stored theme identity from each preference snapshot and emits the parsed theme.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class ThemeFlowCollector<T>(
    private val collector: FlowCollector<AppTheme>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The value may be null when the key is absent, and it is passed to parseAppTheme
        // unchanged.
        collector.emit(parseAppTheme(value[repository.themeIdentityKey]))
    }
}
