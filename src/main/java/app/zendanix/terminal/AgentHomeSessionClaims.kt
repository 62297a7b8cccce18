package app.zendanix.terminal

/**
 * Pure per-session coding-agent claim model for Home rows.
 *
 * A session's agent comes from its registered identity or, failing that, from its runtime
 * observation. `NOT_RUNNING` and `NOT_APPLICABLE` never produce a claim.
 */
object AgentHomeSessionClaims {

    enum class Claim {
        RUNNING,
        UNKNOWN,
        ATTENTION_PERMISSION,
        ATTENTION_INPUT,
    }

    data class SessionClaim(
        val sessionId: Long,
        val agentDisplayName: String,
        val claim: Claim,
    )

    /** The minimal per-live-session facts the claim logic needs. */
    data class HomeSessionInput(
        val sessionId: Long,
        /** The row's registered identity — preferred over the observed agent when present. */
        val identity: LaunchIdentity?,
    )

    /**
     * Map an [AgentRuntimeState] to a [Claim], or null when the row must show no agent
     * chrome. A pending [AgentSignalBridge.AgentAttentionPhase] overrides runtime state.
     */
    fun claimFor(
        state: AgentRuntimeState,
        everObservedRunning: Boolean,
        attention: AgentSignalBridge.AgentAttentionPhase = AgentSignalBridge.AgentAttentionPhase.NONE,
    ): Claim? = when (attention) {
        /**
         * A pending attention phase claims even when the state is NOT_RUNNING or NOT_APPLICABLE.
         */
        AgentSignalBridge.AgentAttentionPhase.PERMISSION_REQUEST -> Claim.ATTENTION_PERMISSION
        AgentSignalBridge.AgentAttentionPhase.INPUT_REQUIRED -> Claim.ATTENTION_INPUT
        AgentSignalBridge.AgentAttentionPhase.NONE -> when (state) {
            AgentRuntimeState.RUNNING -> Claim.RUNNING
            // UNKNOWN claims only after the agent was once seen running.
            AgentRuntimeState.UNKNOWN ->
                if (everObservedRunning) Claim.UNKNOWN else null
            AgentRuntimeState.NOT_RUNNING -> null
            AgentRuntimeState.NOT_APPLICABLE -> null
        }
    }

    /**
     * The Home presentation: sessionId -> claim. Rows without an identifiable agent, or
     * whose state yields no claim, are left out.
     */
    fun present(
        live: List<HomeSessionInput>,
        observations: Map<Long, AgentRuntimeDetection.Observation>,
    ): Map<Long, SessionClaim> =
        live.mapNotNull { input ->
            val observation = observations[input.sessionId]
            // Only a KnownAgent identity wins over the observed agent; any other identity falls
            // through to the observation, and with neither the row is dropped.
            val agent = (input.identity as? LaunchIdentity.KnownAgent) ?: observation?.agent
                ?: return@mapNotNull null
            // With no observation for the session, state falls back to UNKNOWN and
            // everObservedRunning to false, which yields no claim, so a row with a known identity
            // but no observation is still left out.
            val claim = claimFor(
                state = observation?.state ?: AgentRuntimeState.UNKNOWN,
                everObservedRunning = observation?.everObservedRunning ?: false,
                attention = observation?.attention ?: AgentSignalBridge.AgentAttentionPhase.NONE,
            ) ?: return@mapNotNull null
            // If live repeats a sessionId, associateBy keeps the last claim.
            SessionClaim(
                sessionId = input.sessionId,
                agentDisplayName = agent.displayName,
                claim = claim,
            )
        }.associateBy { it.sessionId }
}
