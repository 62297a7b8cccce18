/*
 * Passes each session id straight to the terminal view model's closeSession.
 */
package app.zendanix

internal class CloseSessionRef(private val viewModel: TerminalViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = viewModel.closeSession(id)
}
