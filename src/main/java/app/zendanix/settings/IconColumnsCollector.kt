/*
 * Maps each preferences snapshot to the requested icon column count and sends it downstream.
 */
package app.zendanix.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class IconColumnsCollector(
    private val downstream: FlowCollector<Int>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored count is clamped, so -3 becomes 0. Without a stored count, the iconColumnsKey
        // value, which may be absent, goes through parseIconColumns.
        downstream.emit(
            value[repository.iconColumnCountKey]?.coerceIn(
                0,
                HomeGridDensity.MAX_REQUESTED_COLUMNS
            )
                ?: parseIconColumns(value[repository.iconColumnsKey]).requested
        )
    }
}
