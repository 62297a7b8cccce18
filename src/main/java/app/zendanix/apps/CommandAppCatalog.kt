package app.zendanix.apps

/**
 * The launcher's agent command apps (every entry is a known agent; see LaunchIdentity). The tree
 * names these three agents (ids and names as the notification packages use them); each runs the
 * binary of its id.
 */
object CommandAppCatalog {
    val registry: List<CommandApp> = listOf(
        CommandApp(id = "claude", displayName = "Claude Code", launchCommand = listOf("claude"), description = "Claude Code coding agent", monogram = "C"),
        CommandApp(id = "codex", displayName = "Codex", launchCommand = listOf("codex"), description = "Codex coding agent", monogram = "Co"),
        CommandApp(id = "zcode", displayName = "ZCode", launchCommand = listOf("zcode"), description = "ZCode coding agent", monogram = "Z"),
    )

    fun byId(id: String): CommandApp? = registry.firstOrNull { it.id == id }
}
