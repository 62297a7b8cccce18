package app.zendanix.terminal

/** How an [AgentHint] was arrived at. */
enum class AgentMatchedBy {
    /** Taken from what launched the session (catalog or launcher metadata). */
    LAUNCH_METADATA,
}
