package app.zendanix.notifications

/**
 * Builds the text shown for the running sessions: the ordered rows, the summary title and the
 * second line.
 *
 * It is pure. It takes the running sessions and a per-session agent fact and returns the exact
 * text that will be posted, so that text can be tested without an Android `NotificationManager`.
 */
object SessionHubModel {

    /** Everything the hub needs to know about one fleet session, beyond what is on screen. */
    data class AgentFact(
        /** The agent running in the session, or null for a plain shell. */
        val agentName: String?,
        val phase: Phase,
        /** Why the session ended, for [Phase.ENDED]; posted as is. */
        val detail: String? = null,
    )

    /**
     * Declaration order is the sort order in rows(), so reordering these constants reorders the
     * card; the three needsUser phases come first.
     */
    enum class Phase(val needsUser: Boolean) {
        NEEDS_PERMISSION(true),
        NEEDS_INPUT(true),
        TURN_DONE(true),
        AGENT_RUNNING(false),
        AGENT_UNKNOWN(false),
        SHELL(false),
        ENDED(false),
    }

    /** One included session as the summary card describes it: a label and one line, never output. */
    data class Row(
        val sessionId: Long,
        val label: String,
        val agentName: String?,
        val phase: Phase,
        val detail: String?,
    ) {
        val line: String get() = phaseWord(phase, agentName, detail)
    }

    data class SessionInput(
        val id: Long,
        val label: String,
        val finished: Boolean,
    )

    /**
     * Order sessions by urgency: anything waiting on the user first, then by phase order. Ties
     * break on session id.
     */
    fun rows(
        sessions: List<SessionInput>,
        facts: Map<Long, AgentFact>,
    ): List<Row> {
        val rows = sessions.map { session ->
            val fact = facts[session.id]
            // A finished session shows as ENDED even when its fact reports another phase; with no
            // fact it is SHELL.
            val phase = when {
                session.finished -> Phase.ENDED
                fact != null -> fact.phase
                else -> Phase.SHELL
            }
            Row(
                sessionId = session.id,
                label = session.label,
                agentName = fact?.agentName,
                phase = phase,
                detail = fact?.detail,
            )
        }
        /**
         * Example: TURN_DONE id 9 sorts before AGENT_RUNNING id 2, and two NEEDS_INPUT rows sort
         * by id.
         */
        return rows.sortedWith(
            compareBy(
                { !it.phase.needsUser },
                { it.phase.ordinal },
                { it.sessionId },
            ),
        )
    }

    /** The one-line answer to "how are my terminals doing?". */
    fun title(rows: List<Row>): String {
        val total = rows.size
        val noun = if (total == 1) "terminal" else "terminals"
        // TURN_DONE is left out here even though it needsUser, so a row that finished responding
        // never counts as needing you.
        val needing = rows.count { it.phase == Phase.NEEDS_PERMISSION || it.phase == Phase.NEEDS_INPUT }
        val finished = rows.count { it.phase == Phase.TURN_DONE }
        return when {
            total == 0 -> "ZendaNix"
            // With one row needing you, this reads "1 terminal needs you" rather than "1 of 1 need
            // you"; 1 NEEDS_INPUT among 3 gives "1 of 3 need you".
            needing == total && total == 1 -> "1 terminal needs you"
            needing > 0 -> "$needing of $total need you"
            finished > 0 -> "$finished finished responding"
            else -> "$total $noun running"
        }
    }

    /**
     * The second line. When the first row waits on the user it is named with its line; otherwise
     * the count of working agents, or a hint to tap a terminal.
     */
    fun subtitle(rows: List<Row>): String {
        val first = rows.firstOrNull() ?: return "Nothing running"
        // This relies on rows coming sorted from rows(), so a row that needs the user, if any, is
        // first.
        if (first.phase.needsUser) return "${first.label} · ${first.line}"
        val running = rows.count { it.phase == Phase.AGENT_RUNNING }
        if (running > 0) return "$running ${if (running == 1) "agent" else "agents"} working"
        return "Tap a terminal to open it"
    }

    /**
     * The card title as it appears on a locked screen: the same [title], which names neither a
     * program nor a session label.
     */
    fun publicTitle(rows: List<Row>): String = title(rows)

    /**
     * One phrase per state, identifying which tool is waiting, so a row reads
     * "<agent> · needs your input".
     */
    internal fun phaseWord(phase: Phase, agentName: String?, detail: String?): String = when (phase) {
        Phase.NEEDS_PERMISSION -> join(agentName, "requesting permission")
        Phase.NEEDS_INPUT -> join(agentName, "needs your input")
        Phase.TURN_DONE -> join(agentName, "finished responding")
        Phase.AGENT_RUNNING -> join(agentName, "running")
        Phase.AGENT_UNKNOWN -> join(agentName, "state unknown")
        Phase.SHELL -> "idle"
        Phase.ENDED -> detail ?: "session ended"
    }

    /**
     * A blank agent name is treated like null, so the row never starts with " · ".
     */
    private fun join(agentName: String?, phrase: String): String =
        if (agentName.isNullOrBlank()) phrase else "$agentName · $phrase"
}
