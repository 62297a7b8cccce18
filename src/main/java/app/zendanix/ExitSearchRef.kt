/*
 * Zero-argument callback that calls exitSearch on the files view model.
 */
package app.zendanix

internal class ExitSearchRef(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.exitSearch()
}
