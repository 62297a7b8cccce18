package app.zendanix.terminal

/**
 * Each input carries the full current state, not a delta; finishedStatuses defaults to empty when
 * no exit statuses are supplied.
 */
sealed class AgentEventInput {
    /**
     * The latest observation map, keyed by the tracked launch session id, has been published.
     */
    data class ObservationsChanged(
        val observations: Map<Long, AgentRuntimeDetection.Observation>,
    ) : AgentEventInput()

    /**
     * The set of tracked launches and the finished-launch maps have been published.
     *
     * [live] is every launch still tracked; [finished] maps a launch id to its finished
     * launch, and [finishedStatuses] maps a launch id to its exit status.
     */
    data class SessionsChanged(
        val live: List<TrackedAgentLaunch>,
        val finished: Map<Long, FinishedAgentLaunch>,
        val finishedStatuses: Map<Long, ExitStatus> = emptyMap(),
    ) : AgentEventInput()
}
