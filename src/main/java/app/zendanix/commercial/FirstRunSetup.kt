package app.zendanix.commercial

import android.content.Context
import app.zendanix.files.AreaKind
import app.zendanix.files.BookmarkStore
import app.zendanix.files.PathSafety
import app.zendanix.files.RecentFolder
import app.zendanix.runtime.RuntimeState
import app.zendanix.settings.SettingsRepository
import kotlinx.coroutines.flow.first

/**
 * First-run setup plumbing.
 *
 * [holdsHome] covers only the startup window while the embedded Linux runtime is being set up.
 *
 * On first run the Guest Linux bookmark list is seeded with `/root` when it is empty. Seeding
 * is gated by a launch-once flag so:
 *   - running it again does not re-add the seed,
 *   - the user can delete the seed without it re-appearing.
 *
 * The seed uses area key "default" so it rides the existing bookmark pipeline.
 */
object FirstRunSetup {
    private const val PREFS = "zendanix_first_run"
    private const val KEY_LINUX_SEEN = "linux_ready_seen"
    private const val KEY_HOME_SEEDED = "home_folders_seeded"

    /**
     * Whether the app should currently hold on Home. True only while the embedded Linux runtime
     * is in a pending, failed or repair state, and only until the user has seen it ready once.
     * Once [linuxSeenReady] is persisted this is always false.
     */
    fun holdsHome(state: RuntimeState, linuxSeenReady: Boolean): Boolean {
        // Once the seen flag is persisted it overrides every state, so a later FAILED or
        // REPAIR_REQUIRED no longer holds Home.
        if (linuxSeenReady) return false
        // No else branch, so adding a RuntimeState value fails to compile until it is classified
        // here.
        return when (state) {
            RuntimeState.NOT_INSTALLED,
            RuntimeState.DOWNLOADING,
            RuntimeState.VERIFYING,
            RuntimeState.EXTRACTING,
            RuntimeState.CONFIGURING,
            RuntimeState.FAILED,
            RuntimeState.REPAIR_REQUIRED,
            -> true
            // UNSUPPORTED_ABI releases Home even though Linux was never seen ready.
            RuntimeState.READY,
            RuntimeState.UNSUPPORTED_ABI,
            -> false
        }
    }

    fun isLinuxSeen(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LINUX_SEEN, false)

    fun markLinuxSeen(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_LINUX_SEEN, true)
            .apply()
    }

    /**
     * Seed the Guest Linux bookmark area with `/root` if no bookmarks exist yet. Runs only once
     * via the launch-once flag.
     */
    suspend fun seedHomeFolders(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Checked before reading bookmarks, so later launches skip the settings read entirely.
        if (prefs.getBoolean(KEY_HOME_SEEDED, false)) return
        val settings = SettingsRepository(context)
        // Only seed when there are no existing bookmarks — never overwrite a user's curated set.
        val existing = BookmarkStore.deserialize(
            settings.folderBookmarksRecord.first(),
        )
        if (existing.isEmpty()) {
            // If the path does not validate, skip seeding and leave the flag unset.
            val root = PathSafety.validatePath("/root") ?: return
            val seeds = listOf(
                RecentFolder(AreaKind.GUEST_LINUX, "default", root),
            )
            val serialized = BookmarkStore.serialize(seeds)
            // Bookmarks are written before the flag is set; if interrupted in between, the rerun
            // finds them non-empty and only sets the flag.
            settings.setFolderBookmarks(serialized)
        }
        // Whether we seeded or the user already had bookmarks, flip the one-shot flag so
        // we never re-seed (which would re-add /root after the user deletes it).
        prefs.edit().putBoolean(KEY_HOME_SEEDED, true).apply()
    }

}
