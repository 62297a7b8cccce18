package app.zendanix.update

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore that holds the persisted update floor (see [UpdateFloorStore]). */
internal val Context.updateFloorStore: DataStore<Preferences> by preferencesDataStore(name = "zendanix_update_floor")

/**
 * Decides whether a signed [ReleaseManifest] should be offered to the user.
 */
class UpdateOfferRule {

    // Example: nextFloor(30, 25) keeps 30, while nextFloor(30, 40) raises the floor to 40.
    companion object {

        /**
         * The offer rule:
         *  - the manifest must carry a strictly newer integer `versionCode` than the
         *    installed build (downgrade-protection — an equal or older code is never
         *    offered, which is what stops replaying an old signed manifest);
         *  - it must not be BLOCKED: the device must be at or above
         *    `minSupportedVersionCode`.
         */
        fun isOffered(
            manifest: ReleaseManifest,
            installedVersionCode: Int?,
            installedVersionName: String?,
        ): Boolean {
            // Checked first, so an equal or older code returns false without consulting the block
            // rule. A null installed code always passes this step.
            if (!isNewer(manifest.versionCode, installedVersionCode)) return false
            // A null installed version name is passed on as an empty string.
            return !UpdateCompat.isBlocked(installedVersionCode, installedVersionName ?: "", manifest.minSupportedVersionCode)
        }

        /**
         * Strict, integer-only downgrade check:
         * offered only when [candidate] > [installed]. A missing installed code
         * means anything is newer.
         */
        fun isNewer(candidate: Int, installed: Int?): Boolean =
            if (installed == null) true else candidate > installed

        /**
         * Next persisted update floor: the larger of [current] and
         * [minSupportedVersionCode], so the floor never moves down.
         */
        fun nextFloor(current: Int, minSupportedVersionCode: Int): Int =
            if (minSupportedVersionCode > current) minSupportedVersionCode else current
    }
}
