package app.zendanix

/**
 * The child entry name is forwarded unchanged to openChild.
 */
private class OpenChildRef(private val viewModel: FilesViewModel) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.openChild(name)
}
