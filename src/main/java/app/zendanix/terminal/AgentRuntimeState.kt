package app.zendanix.terminal

/** Whether a session's agent process is running, as the process table shows it. */
enum class AgentRuntimeState {
    RUNNING,
    /** The process table or the launch record could not be read yet. */
    UNKNOWN,
    NOT_RUNNING,
    /** The session has no launch record, so nothing can be observed. */
    NOT_APPLICABLE,
}
