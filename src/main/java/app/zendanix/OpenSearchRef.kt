/*
 * Zero-argument callback that calls openSearch on the files view model.
 */
package app.zendanix

internal class OpenSearchRef(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.openSearch()
}
