package app.zendanix.notifications

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * While composed and resumed, tells [NotificationCoordinator] which session is on screen, so
 * "Quiet while I'm looking" holds back that session's alerts.
 */
@Composable
fun PublishViewedSession(sessionId: Long?) {
    val state by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val resumed = state.isAtLeast(Lifecycle.State.RESUMED)
    DisposableEffect(sessionId, resumed) {
        if (resumed) NotificationCoordinator.viewedSessionId = sessionId
        onDispose {
            if (NotificationCoordinator.viewedSessionId == sessionId) NotificationCoordinator.viewedSessionId = null
        }
    }
}
