package app.zendanix.terminal

/**
 * The classifier's best guess for what an unlabeled session is running.
 *
 * [displayName] is what to show (e.g. "Codex CLI"); [command] is the exact token
 * the classifier matched; [matchedBy] reflects how the match was made.
 */
data class AgentHint(
    val displayName: String,
    val command: String,
    val matchedBy: AgentMatchedBy,
)
