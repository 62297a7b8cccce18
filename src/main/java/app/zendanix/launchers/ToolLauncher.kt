package app.zendanix.launchers

import app.zendanix.apps.CommandApp

/** A tile of the tool grid: a built-in command app or a user's custom tool. */
sealed class ToolLauncher {
    abstract val id: String
    abstract val name: String

    data class Builtin(val app: CommandApp) : ToolLauncher() {
        override val id: String get() = app.id
        override val name: String get() = app.displayName
    }

    data class Custom(val tool: CustomTool) : ToolLauncher() {
        override val id: String get() = tool.id
        override val name: String get() = tool.name
    }
}
