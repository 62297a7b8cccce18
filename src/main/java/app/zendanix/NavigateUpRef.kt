/*
 * Zero-argument callback that calls navigateUp on the files view model.
 */
package app.zendanix

internal class NavigateUpRef(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.navigateUp()
}
