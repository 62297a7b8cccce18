package app.zendanix.jobs

/**
 * Pure mapping from session/desktop/job counts to the persistent notification's
 * text and the server's liveness, kept off
 * [app.zendanix.terminal.TerminalService] so it is unit-testable without a bound
 * service. All wording is host-owned apart from the short job labels.
 */
internal object ServiceStatus {

    /**
     * Job portion of the notification as `(title, body)`, or `null` when no job is
     * active. When [sessions] is non-zero the terminal count is folded into the
     * body so a jobs line never hides that shells are still live. The body lists
     * up to three job labels, adding "+N" when more.
     */
    fun jobsText(sessions: Int, jobs: List<PluginJob>): Pair<String, String>? {
        // A null result means there is no job portion, so the caller can show other notification
        // text.
        if (jobs.isEmpty()) return null
        val title = if (jobs.size == 1) "1 background job running" else "${jobs.size} background jobs running"
        val tail = buildString {
            // Five jobs A–E with one session give "A · B · C · +2 · 1 terminal".
            append(jobs.take(3).joinToString(" · ") { it.label })
            if (jobs.size > 3) append(" · +").append(jobs.size - 3)
            // Sessions are added only when there is at least one, with "terminal" in the singular
            // for exactly one.
            if (sessions > 0) append(" · ").append(sessions).append(' ').append(if (sessions == 1) "terminal" else "terminals")
        }
        return title to tail
    }

    /**
     * The server runs whenever ANY activity signal — a live terminal session, a
     * running desktop, or an in-flight plugin job — is non-zero.
     */
    fun shouldRun(sessions: Int, desktopRunning: Boolean, jobs: Int): Boolean =
        sessions > 0 || desktopRunning || jobs > 0
}
