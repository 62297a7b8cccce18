/*
 * Runs the zip work with a check that turns true once model.zipGen differs from gen.
 */
package app.zendanix

import app.zendanix.files.ZipArchiveOps

class ZipResultJob(private val work: (() -> Boolean) -> ZipArchiveOps.ZipResult, private val model: FilesViewModel, private val gen: Long) {
    suspend operator fun invoke(): ZipArchiveOps.ZipResult =
        work { model.zipGen != gen }
}
