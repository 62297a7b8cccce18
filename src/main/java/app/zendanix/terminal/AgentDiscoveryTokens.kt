package app.zendanix.terminal

import app.zendanix.apps.CommandApp
import app.zendanix.apps.CommandAppCatalog

/**
 * The agent tokens derived from the static [CommandAppCatalog.registry]: each app's
 * `launchCommand.first()` binary becomes a discoverable agent token.
 */
object AgentDiscoveryTokens {
    /**
     * Every app needs a non-empty launchCommand; first() throws on an empty list here and below.
     */
    private val apps: List<CommandApp> = CommandAppCatalog.registry

    /** Registry launch binaries, one per app. */
    fun registryTokens(): List<String> = apps.map { it.launchCommand.first() }

    /** Map a token to its agent, or null for a non-agent (e.g. `bash`, `node`). */
    fun byToken(token: String): LaunchIdentity.KnownAgent? =
        apps.firstOrNull { it.launchCommand.first() == token }?.let { app ->
            LaunchIdentity.KnownAgent(
                launcherId = app.id,
                displayName = app.displayName,
                command = app.launchCommand.joinToString(" "),
            )
        }

    /** Match a discovered process against every app registry token, else null. */
    fun match(process: ProcfsProcess): LaunchIdentity.KnownAgent? =
        apps.asSequence()
            .map { it to it.launchCommand.first() }
            .firstNotNullOfOrNull { (app, registryToken) ->
                AgentProcessMatcher.match(registryToken, process)?.let {
                    // Apps are tried lazily in registry order; the first accepted token wins even
                    // if later apps also match. launchCommand listOf("a", "b") becomes "a b".
                    LaunchIdentity.KnownAgent(
                        launcherId = app.id,
                        displayName = app.displayName,
                        command = app.launchCommand.joinToString(" "),
                    )
                }
            }
}
