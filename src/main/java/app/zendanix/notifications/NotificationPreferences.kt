/*
 * Stores the six alert toggles as booleans in a Preferences DataStore named "notifications" and
 * maps them to and from NotificationSettings.Alerts. Reads fill each missing key from a
 * default-constructed Alerts, so toggles never written act as the defaults. setAlerts writes all
 * six keys in one edit transaction.
 */
package app.zendanix.notifications

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives one DataStore per process for this file, which DataStore requires.
 */
private val Context.notificationDataStore: DataStore<Preferences> by preferencesDataStore(name = "notifications")

/** The persisted alert toggles behind [NotificationSettings]; absent keys read as the defaults. */
class NotificationPreferences(context: Context) {
    private val dataStore = context.applicationContext.notificationDataStore

    // Emits again each time the stored preferences change.
    val alertSettings: Flow<NotificationSettings.Alerts> = dataStore.data.map { p ->
        val d = NotificationSettings.Alerts()
        NotificationSettings.Alerts(
            permission = p[PERMISSION] ?: d.permission,
            input = p[INPUT] ?: d.input,
            turn = p[TURN] ?: d.turn,
            suppressWhenViewing = p[SUPPRESS_WHEN_VIEWING] ?: d.suppressWhenViewing,
            lockScreenDetails = p[LOCK_SCREEN_DETAILS] ?: d.lockScreenDetails,
            inlineReply = p[INLINE_REPLY] ?: d.inlineReply,
        )
    }

    suspend fun setAlerts(alerts: NotificationSettings.Alerts) {
        dataStore.edit { p ->
            p[PERMISSION] = alerts.permission
            p[INPUT] = alerts.input
            p[TURN] = alerts.turn
            p[SUPPRESS_WHEN_VIEWING] = alerts.suppressWhenViewing
            p[LOCK_SCREEN_DETAILS] = alerts.lockScreenDetails
            p[INLINE_REPLY] = alerts.inlineReply
        }
    }

    // These names are the stored keys; renaming one makes its saved value read as the default.
    private companion object {
        val PERMISSION = booleanPreferencesKey("alert_permission")
        val INPUT = booleanPreferencesKey("alert_input")
        val TURN = booleanPreferencesKey("alert_turn")
        val SUPPRESS_WHEN_VIEWING = booleanPreferencesKey("alert_suppress_when_viewing")
        val LOCK_SCREEN_DETAILS = booleanPreferencesKey("alert_lock_screen_details")
        val INLINE_REPLY = booleanPreferencesKey("alert_inline_reply")
    }
}
