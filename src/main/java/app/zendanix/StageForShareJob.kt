/*
 * Stages one entry of a storage area for sharing through FileShareOps, with a "share" folder under
 * the application's cache directory as the destination.
 */
package app.zendanix

import app.zendanix.files.AreaPath
import app.zendanix.files.StorageArea
import app.zendanix.files.saf.FileShareOps

class StageForShareJob(private val area: StorageArea, private val child: AreaPath, private val model: FilesViewModel) {
    suspend operator fun invoke(): FileShareOps.Staging =
        FileShareOps.stageForShare(area, child, java.io.File(model.getApplication<android.app.Application>().cacheDir, "share"))
}
