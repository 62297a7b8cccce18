package app.zendanix.terminal

/** A live session as agent detection follows it. */
data class TrackedAgentLaunch(
    val sessionId: Long,
    val label: String,
    /** The agent the session was launched for; null for a shell. */
    val agent: LaunchIdentity.KnownAgent?,
    /** Host path of the session's launch record. */
    val recordPath: String?,
)

/** A session whose process has ended. */
data class FinishedAgentLaunch(val sessionId: Long, val label: String)

/** How a finished session's process ended. */
data class ExitStatus(val code: Int)
