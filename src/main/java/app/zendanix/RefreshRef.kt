/*
 * Zero-argument callback that calls refresh on the files view model.
 */
package app.zendanix

internal class RefreshRef(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
