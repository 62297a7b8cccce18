/*
 * Function object that forwards each zip progress report to the view model's onZipProgress.
 */
package app.zendanix

import app.zendanix.files.ZipArchiveOps

internal class ZipProgressCallback(
    private val viewModel: FilesViewModel,
) : (ZipArchiveOps.Progress) -> Unit {
    override fun invoke(progress: ZipArchiveOps.Progress) {
        viewModel.onZipProgress(progress)
    }
}
