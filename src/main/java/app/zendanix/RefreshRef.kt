package app.zendanix

/**
 * Each call of this no-argument callback triggers refresh.
 */
private class RefreshRef(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
