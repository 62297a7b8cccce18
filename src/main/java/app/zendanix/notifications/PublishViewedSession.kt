package app.zendanix.notifications

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * While composed and resumed, tells [NotificationCoordinator] which session is on screen, so
 * "Quiet while I'm looking" holds back that session's alerts.
 */
@Composable
fun PublishViewedSession(sessionId: Long?) {
    LifecycleResumeEffect(sessionId) {
        NotificationCoordinator.viewedSessionId = sessionId
        onPauseOrDispose {
            if (NotificationCoordinator.viewedSessionId == sessionId) NotificationCoordinator.viewedSessionId = null
        }
    }
}
