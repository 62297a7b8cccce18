package app.zendanix

/**
 * Adapts closeSession to a callback that takes the session id.
 */
private class CloseSessionRef(private val viewModel: TerminalViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = viewModel.closeSession(id)
}
