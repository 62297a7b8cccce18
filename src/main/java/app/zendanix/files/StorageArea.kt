package app.zendanix.files

import java.io.IOException

/**
 * A place files live in: the guest rootfs or an Android folder. Paths are [AreaPath]s inside the
 * area; every call blocks on storage and is made off the main thread. Failing calls throw
 * [IOException] with a message fit to show.
 */
interface StorageArea {
    val id: AreaId
    val displayName: String
    /** False when the area could not be reached as it was opened (e.g. a revoked Android folder). */
    val startsAvailable: Boolean

    /** The entry at [path], or null when there is none. */
    fun stat(path: AreaPath): FsEntry?

    @Throws(IOException::class)
    fun list(dir: AreaPath): List<FsEntry>

    @Throws(IOException::class)
    fun createDirectory(dir: AreaPath, name: String)

    @Throws(IOException::class)
    fun createFile(dir: AreaPath, name: String)

    /** Renames [path] to [newName] in the same folder; an existing entry of that name is replaced. */
    @Throws(IOException::class)
    fun rename(path: AreaPath, newName: String)

    /** Deletes [path], a folder with everything in it. */
    @Throws(IOException::class)
    fun delete(path: AreaPath)

    fun openRead(path: AreaPath): StreamRead

    /** Opens [path] for writing, created when missing; the content lands only on commit. */
    fun openWrite(path: AreaPath): StreamWriteOpen

    /** The whole content of [path], up to [maxBytes]. */
    fun read(path: AreaPath, maxBytes: Long): ReadResult {
        val entry = stat(path) ?: return ReadResult.Error("The file no longer exists.")
        if (entry.sizeBytes > maxBytes) return ReadResult.TooLarge(entry.sizeBytes)
        return when (val opened = openRead(path)) {
            is StreamRead.Ok -> try {
                ReadResult.Ok(opened.stream.use { it.readBytes() })
            } catch (e: IOException) {
                ReadResult.Error(e.message ?: "The file could not be read.")
            }
            is StreamRead.Error -> ReadResult.Error(opened.reason)
        }
    }
}
