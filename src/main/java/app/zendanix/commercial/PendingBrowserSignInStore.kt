/*
 * Persists a single pending browser sign-in in a private shared-preferences file so it outlives
 * the current process. Save writes all three fields in one edit, load rebuilds them, and clear
 * wipes the file.
 */
package app.zendanix.commercial

import android.content.Context

internal class PendingBrowserSignInStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "zendanix_browser_signin",
        Context.MODE_PRIVATE
    )

    fun load(): PendingBrowserSignIn? {
        // Returns null unless both strings are present; a missing start time reads as 0.
        val verifier = prefs.getString(KEY_VERIFIER, null) ?: return null
        val state = prefs.getString(KEY_STATE, null) ?: return null
        return PendingBrowserSignIn(
            verifier = verifier,
            state = state,
            startedAtMs = prefs.getLong(KEY_STARTED_AT, 0L),
        )
    }

    fun save(pending: PendingBrowserSignIn) {
        prefs.edit()
            .putString(KEY_VERIFIER, pending.verifier)
            .putString(KEY_STATE, pending.state)
            .putLong(KEY_STARTED_AT, pending.startedAtMs)
            .commit()
    }

    fun clear() {
        // commit writes synchronously, and clear() drops every key in this file, not only the
        // three below.
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_VERIFIER = "verifier"
        const val KEY_STATE = "state"
        const val KEY_STARTED_AT = "started"
    }
}
