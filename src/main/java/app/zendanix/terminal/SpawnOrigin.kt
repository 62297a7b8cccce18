package app.zendanix.terminal

/** Where a terminal session was started from. */
sealed class SpawnOrigin {
    /** A plain shell tab. */
    data object Shell : SpawnOrigin()

    /** The Debian shell opened from Home or the terminal screen. */
    data object LinuxShell : SpawnOrigin()

    /** "Open Terminal Here" from Files. */
    data object FilesTerminal : SpawnOrigin()

    /** A CLI catalog app, by its catalog entry id. */
    data class CatalogApp(val entryId: String) : SpawnOrigin()

    /** A launcher command app, by its app id. */
    data class CommandApp(val appId: String) : SpawnOrigin()

    /** A user-defined custom tool, by its id. */
    data class CustomTool(val toolId: String) : SpawnOrigin()
}
