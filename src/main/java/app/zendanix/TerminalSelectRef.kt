/*
 * Each Long id passed in goes straight to the terminal view model's select.
 */
package app.zendanix

/**
 * Bound reference to [TerminalViewModel.select].
 */
internal class TerminalSelectRef(private val viewModel: TerminalViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = viewModel.select(id)
}
