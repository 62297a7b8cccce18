package app.zendanix.widget.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

/** Host-side sizes of the app's own folders, and clearing the clearable ones. */
object CategoryScan {
    /** A folder's size; [truncated] when the walk stopped at [MAX_FILES]. */
    data class SizeResult(val bytes: Long, val fileCount: Int, val truncated: Boolean)

    const val MAX_FILES = 200_000

    /** Walks [dir] without following links; a missing folder is empty. */
    fun size(dir: File, maxFiles: Int = MAX_FILES): SizeResult {
        var bytes = 0L
        var files = 0
        val stack = ArrayDeque<File>().apply { if (dir.exists()) add(dir) }
        while (stack.isNotEmpty()) {
            val f = stack.removeLast()
            if (files >= maxFiles) return SizeResult(bytes, files, truncated = true)
            if (Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                f.listFiles()?.forEach { stack.add(it) }
            } else {
                files++
                bytes += try { Files.size(f.toPath()) } catch (_: Exception) { 0L }
            }
        }
        return SizeResult(bytes, files, truncated = false)
    }

    /** Empties [dir], keeping the folder itself. True when nothing is left. */
    fun clear(dir: File): Boolean {
        dir.listFiles()?.forEach { it.deleteRecursively() }
        return dir.listFiles().isNullOrEmpty()
    }
}

/** Progress of a "Clear" on a clearable category. */
sealed interface ClearState {
    data object Idle : ClearState
    data class Clearing(val category: StorageCategory) : ClearState
    data class Done(val category: StorageCategory, val freedBytes: Long) : ClearState
    data class Failed(val category: StorageCategory, val reason: String) : ClearState
}
