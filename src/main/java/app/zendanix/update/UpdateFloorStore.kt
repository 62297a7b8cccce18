/*
 * Keeps one integer floor in the update-floor DataStore: floor() reads it and record() merges a
 * new minimum with the stored value inside a single edit transaction.
 */
package app.zendanix.update

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

/**
 * Persists the update floor: the highest `minSupportedVersionCode` recorded so far.
 */
class UpdateFloorStore(private val context: Context) {
    private val floorKey = intPreferencesKey("min_supported_floor")

    /**
     * A floor that was never recorded reads as 0.
     */
    suspend fun floor(): Int = context.updateFloorStore.data.first()[floorKey] ?: 0

    suspend fun record(minSupportedVersionCode: Int): Int {
        var effective = minSupportedVersionCode
        // The stored value is read and rewritten within one edit call, so the value returned is
        // the one actually written.
        context.updateFloorStore.edit { prefs ->
            effective = UpdateChecker.nextFloor(prefs[floorKey] ?: 0, minSupportedVersionCode)
            prefs[floorKey] = effective
        }
        return effective
    }
}
