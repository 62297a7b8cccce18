package app.zendanix

import android.app.Application
import app.zendanix.files.AreaPath
import app.zendanix.files.StorageArea
import app.zendanix.files.saf.FileShareOps
import java.io.File

internal class StageShareAction(
    private val area: StorageArea,
    private val child: AreaPath,
    private val model: FilesViewModel,
) {
    /**
     * Stages an area file for sharing by passing FileShareOps.stageForShare a "share" subfolder of
     * the application's cache directory as the staging root.
     */
    operator fun invoke(): FileShareOps.Staging {
        val cacheRoot = File(model.getApplication<Application>().cacheDir, "share")
        return FileShareOps.stageForShare(area, child, cacheRoot)
    }
}
