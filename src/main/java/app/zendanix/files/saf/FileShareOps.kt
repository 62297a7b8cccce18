package app.zendanix.files.saf

import android.webkit.MimeTypeMap
import app.zendanix.files.AreaPath
import app.zendanix.files.ExplorerOps
import app.zendanix.files.StorageArea
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.UUID

/** Copies a file where the app's FileProvider (`app.zendanix.fileprovider`) serves it, for share and open-with. */
object FileShareOps {
    const val AUTHORITY = "app.zendanix.fileprovider"

    sealed interface Staging {
        /** The copy at [file], with its [name] and [mimeType]. */
        data class Ready(val file: File, val name: String, val mimeType: String) : Staging
        data class Failed(val reason: String) : Staging
    }

    /** Copies file [child] of [area] into a fresh folder under [cacheRoot]; earlier copies are removed. */
    fun stageForShare(area: StorageArea, child: AreaPath, cacheRoot: File): Staging {
        val name = child.name
        cacheRoot.listFiles()?.forEach { it.deleteRecursively() }
        val dir = File(cacheRoot, UUID.randomUUID().toString())
        if (!dir.mkdirs()) return Staging.Failed("Could not prepare \"$name\" for sharing.")
        val target = File(dir, name)
        return try {
            val local = app.zendanix.files.LocalStorageArea(dir, area.id, "share")
            when (val r = area.openRead(child)) {
                is app.zendanix.files.StreamRead.Ok -> r.stream.use { ExplorerOps.writeStream(local, AreaPath("/$name"), it) }
                is app.zendanix.files.StreamRead.Error -> return Staging.Failed(r.reason)
            }
            Staging.Ready(target, name, guessMimeType(name))
        } catch (e: IOException) {
            dir.deleteRecursively()
            Staging.Failed(e.message ?: "Could not prepare \"$name\" for sharing.")
        }
    }

    /** The MIME type for [name]'s extension; `application/octet-stream` when unknown. */
    fun guessMimeType(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isNotEmpty()) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let { return it }
        }
        return URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    }
}
