/*
 * Maps preference snapshots to app themes, so each change to the stored theme identity yields a
 * new theme value.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class ThemeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<AppTheme> {
    override suspend fun collect(collector: FlowCollector<AppTheme>) {
        // Each upstream snapshot passes through ThemeFlowCollector into the caller's collector.
        upstream.collect(ThemeFlowCollector<Preferences>(collector, repository))
    }
}
