package app.zendanix.notifications

object AgentRuntimeNotificationRouting {
    /**
     * Only an OpenSession route whose id is still in liveSessionIds keeps its session; every other
     * case opens the app.
     */
    fun resolve(route: NotificationRoute, liveSessionIds: Set<Long>): Resolution = when (route) {
        is NotificationRoute.OpenApp -> Resolution.OpenApp
        is NotificationRoute.OpenSession -> {
            if (route.sessionId in liveSessionIds) {
                Resolution.OpenSession(route.sessionId)
            } else {
                // The session is no longer live, so fall back to opening the app.
                Resolution.OpenApp
            }
        }
    }

    sealed interface Resolution {
        data object OpenApp : Resolution
        data class OpenSession(val sessionId: Long) : Resolution
    }
}
