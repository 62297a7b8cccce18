package app.zendanix

/**
 * No-argument callback that calls navigateUp on the bound view model.
 */
private class NavigateUpRef(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.navigateUp()
}
