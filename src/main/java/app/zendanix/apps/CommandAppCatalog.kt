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

    /**
     * Each agent's install as its maker publishes it (npm packages). No install is known for ZCode,
     * so its tile offers none.
     */
    val installSpecs: Map<String, ToolInstallSpec> = mapOf(
        "claude" to ToolInstallSpec(InstallMethod.NPM, command = "npm install -g @anthropic-ai/claude-code"),
        "codex" to ToolInstallSpec(InstallMethod.NPM, command = "npm install -g @openai/codex"),
    )

    fun byId(id: String): CommandApp? = registry.firstOrNull { it.id == id }
}
