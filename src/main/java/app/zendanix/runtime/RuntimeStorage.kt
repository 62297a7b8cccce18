package app.zendanix.runtime

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Where the guest runtime lives: `<noBackupFilesDir>/runtime/rootfs` holds the Debian rootfs,
 * `runtime/tmp` the download and extraction in progress, and `runtime/installed` the marker
 * written once an install finished.
 */
class RuntimeStorage(noBackupFilesDir: File) {
    val runtimeDir: File = File(noBackupFilesDir, "runtime")
    val rootfsDir: File = File(runtimeDir, "rootfs")
    /** Download and extraction in progress; removed by [cleanupTransient]. */
    val transientDir: File = File(runtimeDir, "tmp")
    val downloadFile: File = File(transientDir, "rootfs.blob")
    val stagingDir: File = File(transientDir, "rootfs.staging")
    val installedMarker: File = File(runtimeDir, "installed")

    /** True once an install has completed and its rootfs is still there. */
    val isInstalled: Boolean get() = installedMarker.isFile && rootfsDir.isDirectory

    /** Records which blob the rootfs came from (its sha256). */
    fun markInstalled(sha256: String) {
        runtimeDir.mkdirs()
        installedMarker.writeText(sha256 + "\n")
    }

    fun cleanupTransient() {
        deleteTree(transientDir)
    }

    /** Deletes the rootfs and the marker; true when nothing of them is left. */
    fun clearRuntime(): Boolean {
        installedMarker.delete()
        deleteTree(rootfsDir)
        return !installedMarker.exists() && !Files.exists(rootfsDir.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)
    }

    companion object {
        /**
         * Deletes [dir] and everything under it without following symbolic links: a rootfs holds
         * absolute links (e.g. into /etc/alternatives) that must not lead outside it.
         */
        fun deleteTree(dir: File) {
            val root = dir.toPath()
            if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(d: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // An extracted tree may hold read-only folders; make them writable to empty them.
                    d.toFile().setWritable(true, true)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.deleteIfExists(file)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                    Files.deleteIfExists(file)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(d: Path, exc: IOException?): FileVisitResult {
                    Files.deleteIfExists(d)
                    return FileVisitResult.CONTINUE
                }
            })
        }
    }
}
