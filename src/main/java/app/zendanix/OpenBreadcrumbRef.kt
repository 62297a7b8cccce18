/*
 * Passes each breadcrumb AreaPath to the files view model's openBreadcrumb.
 */
package app.zendanix

import app.zendanix.files.AreaPath

internal class OpenBreadcrumbRef(private val viewModel: FilesViewModel) : (AreaPath) -> Unit {
    override fun invoke(path: AreaPath) = viewModel.openBreadcrumb(path)
}
