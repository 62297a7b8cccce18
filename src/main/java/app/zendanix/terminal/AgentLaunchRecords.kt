package app.zendanix.terminal

/**
 * Guest-side snippets that write a per-launch record before the session's program runs: the
 * pane's root pid (the shell that `exec`s on, so the pid stays the pane's) and, for an agent
 * launch, the agent's launch token. The host reads the record at the path it handed out.
 */
object AgentLaunchRecords {
    /** `sh -c` body: records the root pid in [guestRecordFile], then becomes a login [shell]. */
    fun rootSnippet(shell: String, guestRecordFile: String): String =
        writeRecord(guestRecordFile, null) + "exec $shell -l"

    /**
     * Login-shell `-c` chain: records the root pid and [agentToken], runs [prepSnippet] when
     * given, then the agent ([agentCommandOverride] or [renderedCmd]), then hands the PTY to a
     * login [guestShell].
     */
    fun launchChain(
        renderedCmd: String,
        agentToken: String,
        guestShell: String,
        guestRecordFile: String,
        agentCommandOverride: String?,
        prepSnippet: String?,
    ): String = buildString {
        append(writeRecord(guestRecordFile, agentToken))
        prepSnippet?.takeIf { it.isNotBlank() }?.let { append(it).append("; ") }
        append(agentCommandOverride ?: renderedCmd)
        append("; exec ").append(guestShell).append(" -l")
    }

    private fun writeRecord(file: String, agentToken: String?): String {
        val agentLine = if (agentToken != null) "agent=%s\\n" else ""
        val agentArg = if (agentToken != null) " ${quote(agentToken)}" else ""
        return "f=${quote(file)}; mkdir -p \"\${f%/*}\"; " +
            "printf 'root_pid=%s\\n$agentLine' \"\$\$\"$agentArg > \"\$f\"; "
    }

    private fun quote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
}
