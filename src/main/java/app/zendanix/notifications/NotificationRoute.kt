package app.zendanix.notifications

import android.content.Intent

/** Where a notification tap asks the app to go, read from the extras that HubNotificationBuilder writes. */
sealed interface NotificationRoute {
    data object OpenApp : NotificationRoute
    data class OpenSession(val sessionId: Long) : NotificationRoute

    companion object {
        const val EXTRA_ROUTE = "app.zendanix.notification.ROUTE"
        const val EXTRA_SESSION_ID = "app.zendanix.notification.SESSION_ID"

        /** Null for an intent that no notification sent (no route extra). */
        fun fromIntent(intent: Intent?): NotificationRoute? {
            val route = intent?.getStringExtra(EXTRA_ROUTE) ?: return null
            return if (route == "open_session" && intent.hasExtra(EXTRA_SESSION_ID)) {
                OpenSession(intent.getLongExtra(EXTRA_SESSION_ID, -1L))
            } else {
                OpenApp
            }
        }
    }
}
