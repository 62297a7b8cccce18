package app.zendanix.launchers

import kotlinx.serialization.Serializable

/**
 * A user-defined Drawer launcher: a small `@Serializable` record holding an id,
 * a display name and the command line to run. Surfaced as a
 * [ToolLauncher.Custom] alongside built-ins.
 */
@Serializable
data class CustomTool(
    val id: String,
    val name: String,
    val command: String,
)
