/*
 * Passes each child entry name to the files view model's openChild.
 */
package app.zendanix

internal class OpenChildRef(private val viewModel: FilesViewModel) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.openChild(name)
}
