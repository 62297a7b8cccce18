/*
 * Handles the reply and mark-read notification actions in the background, keyed by a session id
 * extra. A reply's text is written as a line to the session's terminal through
 * TerminalSessionManager, and NotificationCoordinator is told whether it was delivered. Mark-read
 * asks the coordinator to dismiss that session's alert.
 */
package app.zendanix.notifications

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.zendanix.terminal.TerminalSessionManager

/**
 * Inline reply and "mark read", handled without opening the app.
 *
 * A reply is sent as a line into the session's terminal.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val sessionId = intent.getLongExtra(EXTRA_SESSION_ID, -1L)
        // A missing extra yields −1, so absent or non-positive ids are dropped before any action
        // runs.
        if (sessionId <= 0) return

        when (intent.action) {
            ACTION_REPLY -> {
                val results = RemoteInput.getResultsFromIntent(intent)
                // If no RemoteInput results are present, the reply becomes an empty string, which
                // is still sent.
                val reply = results?.getCharSequence(KEY_REPLY)?.toString().orEmpty()
                val delivered = TerminalSessionManager.sendLine(sessionId, reply)
                // The coordinator gets the sendLine result so that it can react to both delivered
                // and undelivered replies.
                NotificationCoordinator.onReplied(sessionId, reply, delivered)
            }
            // Any other action falls through the when and does nothing.
            ACTION_MARK_READ -> NotificationCoordinator.dismissAlert(sessionId)
        }
    }

    companion object {
        const val ACTION_REPLY = "app.zendanix.action.ALERT_REPLY"
        const val ACTION_MARK_READ = "app.zendanix.action.ALERT_MARK_READ"
        const val EXTRA_SESSION_ID = "app.zendanix.alert.SESSION_ID"
        const val KEY_REPLY = "app.zendanix.alert.REPLY_TEXT"
    }
}
