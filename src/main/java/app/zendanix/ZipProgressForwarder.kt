/*
 * Forwards each zip progress update to the view model's onZipProgress handler.
 */
package app.zendanix

import app.zendanix.files.ZipArchiveOps

class ZipProgressForwarder(private val viewModel: FilesViewModel) : (ZipArchiveOps.Progress) -> Unit {
    override fun invoke(p: ZipArchiveOps.Progress) = viewModel.onZipProgress(p)
}
