/*
 * Each collect call collects the upstream preferences flow anew through a fresh
 * ThemeModeCollector, so one ThemeMode is emitted per snapshot.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Adapts the DataStore preferences [Flow] to the theme mode. */
class ThemeModeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<ThemeMode> {
    /**
     * Repeated snapshots are not deduplicated here, so an unchanged theme still emits again.
     */
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect(ThemeModeCollector(collector, repository))
    }
}
