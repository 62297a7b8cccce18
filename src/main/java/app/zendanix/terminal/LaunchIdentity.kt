/*
 * Classifies how a spawned process was launched, giving callers one launcher id, display name and
 * command string per spawn. of maps each SpawnOrigin variant. Plain shell origins yield null.
 * Catalog apps found in CliAppCatalog become KnownNonAgentTool, and command apps found in
 * CommandAppCatalog become KnownAgent. Catalog misses and custom tools become CustomOrUnknown.
 */
package app.zendanix.terminal

import app.zendanix.apps.CommandAppCatalog
import app.zendanix.packages.CliAppCatalog

/**
 * Resolved launch identity for a spawn.
 */
sealed class LaunchIdentity {
    abstract val launcherId: String
    abstract val displayName: String
    abstract val command: String

    data class KnownAgent(
        override val launcherId: String,
        override val displayName: String,
        override val command: String,
    ) : LaunchIdentity()

    data class KnownNonAgentTool(
        override val launcherId: String,
        override val displayName: String,
        override val command: String,
    ) : LaunchIdentity()

    data class CustomOrUnknown(
        override val launcherId: String,
        override val displayName: String,
        override val command: String,
    ) : LaunchIdentity()

    companion object {
        /**
         * In every CustomOrUnknown case the agent hint supplies the display name and command.
         * Without a hint, the name falls back to the origin's id and the command is an empty
         * string.
         */
        fun of(origin: SpawnOrigin, agent: AgentHint?): LaunchIdentity? = when (origin) {
            SpawnOrigin.Shell,
            SpawnOrigin.LinuxShell,
            SpawnOrigin.FilesTerminal,
            -> null

            is SpawnOrigin.CatalogApp -> {
                // Only a CliAppCatalog hit yields KnownNonAgentTool. Its launch command list is
                // joined with single spaces, so ["tool", "--flag"] becomes "tool --flag".
                val entry = CliAppCatalog.byId(origin.entryId)
                if (entry == null) {
                    CustomOrUnknown(
                        launcherId = origin.entryId,
                        displayName = agent?.displayName ?: origin.entryId,
                        command = agent?.command.orEmpty(),
                    )
                } else {
                    KnownNonAgentTool(
                        launcherId = entry.id,
                        displayName = entry.name,
                        command = entry.launchCommand.joinToString(" "),
                    )
                }
            }

            is SpawnOrigin.CommandApp -> {
                // A CommandAppCatalog hit is always classed as an agent, and the agent hint is
                // then ignored in favour of the catalog's name and command.
                val app = CommandAppCatalog.byId(origin.appId)
                if (app == null) {
                    CustomOrUnknown(
                        launcherId = origin.appId,
                        displayName = agent?.displayName ?: origin.appId,
                        command = agent?.command.orEmpty(),
                    )
                } else {
                    KnownAgent(
                        launcherId = app.id,
                        displayName = app.displayName,
                        command = app.launchCommand.joinToString(" "),
                    )
                }
            }

            is SpawnOrigin.CustomTool -> CustomOrUnknown(
                launcherId = origin.toolId,
                displayName = agent?.displayName ?: origin.toolId,
                command = agent?.command.orEmpty(),
            )
        }
    }
}
