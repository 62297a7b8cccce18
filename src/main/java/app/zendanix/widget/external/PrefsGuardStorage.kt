package app.zendanix.widget.external

import android.content.Context
import android.content.SharedPreferences

/**
 * [GuardStorage] backed by private SharedPreferences (`plugin_guard`). The whole
 * state is stored as one encoded string.
 */
internal class PrefsGuardStorage(context: Context) : GuardStorage {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("plugin_guard", Context.MODE_PRIVATE)

    /**
     * On first run the key is absent, so decode receives null.
     */
    override fun load(): GuardState = GuardCodec.decode(prefs.getString(KEY, null))

    override fun save(state: GuardState, sync: Boolean) {
        // commit() writes synchronously; apply() writes asynchronously.
        val editor = prefs.edit().putString(KEY, GuardCodec.encode(state))
        // Pass sync when the state must be on disk before the caller continues, since commit
        // blocks until written.
        if (sync) editor.commit() else editor.apply()
    }

    private companion object {
        const val KEY = "state"
    }
}
