/*
 * Passes each progress update straight to the view model's onZipProgress handler.
 */
package app.zendanix

import app.zendanix.files.ZipArchiveOps

class ExtractProgressForwarder(private val viewModel: FilesViewModel) : (ZipArchiveOps.Progress) -> Unit {
    override fun invoke(p: ZipArchiveOps.Progress) = viewModel.onZipProgress(p)
}
