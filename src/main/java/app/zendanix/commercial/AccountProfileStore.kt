package app.zendanix.commercial

import android.content.Context
import kotlinx.serialization.json.Json

/** Keeps the signed-in [AccountProfile]; read synchronously so it can be published at start. */
class AccountProfileStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("commercial_profile", Context.MODE_PRIVATE)

    fun load(): AccountProfile? = prefs.getString(KEY, null)?.let {
        runCatching { Json.decodeFromString(AccountProfile.serializer(), it) }.getOrNull()
    }

    /** Saves [profile]; null clears it. */
    fun save(profile: AccountProfile?) {
        val edit = prefs.edit()
        if (profile == null) edit.remove(KEY) else edit.putString(KEY, Json.encodeToString(AccountProfile.serializer(), profile))
        edit.commit()
    }

    private companion object {
        const val KEY = "profile_v1"
    }
}
