package app.zendanix.gui

/** The most recent known agent action. */
data class DesktopAgentActivity(
    val agent: String,
    val tool: String,
)
