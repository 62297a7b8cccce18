package app.zendanix.files

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

/** A [StorageArea] over a folder on this device's disk, such as the guest rootfs: `/x` is `<root>/x`. */
class LocalStorageArea(
    private val root: File,
    override val id: AreaId,
    override val displayName: String,
) : StorageArea {
    override val startsAvailable: Boolean get() = root.isDirectory

    /** The host file behind [path]. */
    fun fileFor(path: AreaPath): File = if (path.value == "/") root else File(root, path.value.removePrefix("/"))

    override fun stat(path: AreaPath): FsEntry? = entryOf(fileFor(path), path.name)

    override fun list(dir: AreaPath): List<FsEntry> {
        val folder = fileFor(dir)
        if (!folder.isDirectory) throw IOException("${dir.value} is not a folder.")
        val names = folder.list() ?: throw IOException("${dir.value} can't be read.")
        return names.mapNotNull { entryOf(File(folder, it), it) }
    }

    override fun createDirectory(dir: AreaPath, name: String) {
        val target = File(fileFor(dir), name)
        if (target.exists()) throw IOException("\"$name\" already exists.")
        if (!target.mkdir()) throw IOException("Could not create folder \"$name\".")
    }

    override fun createFile(dir: AreaPath, name: String) {
        val target = File(fileFor(dir), name)
        if (!target.createNewFile()) throw IOException("Could not create \"$name\"" + if (target.exists()) ": it already exists." else ".")
    }

    override fun rename(path: AreaPath, newName: String) {
        val from = fileFor(path).toPath()
        val to = from.resolveSibling(newName)
        if (to != from && Files.isDirectory(to, LinkOption.NOFOLLOW_LINKS)) deleteTree(to.toFile())
        Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
    }

    override fun delete(path: AreaPath) {
        if (path.value == "/") throw IOException("The area's root can't be deleted.")
        val file = fileFor(path)
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) throw IOException("\"${path.name}\" no longer exists.")
        deleteTree(file)
    }

    override fun openRead(path: AreaPath): StreamRead = try {
        StreamRead.Ok(fileFor(path).inputStream())
    } catch (e: IOException) {
        StreamRead.Error(e.message ?: "Could not open ${path.value}.")
    }

    override fun openWrite(path: AreaPath): StreamWriteOpen {
        val target = fileFor(path)
        val temp = File(target.parentFile, ".${target.name}.part")
        return try {
            val out = FileOutputStream(temp)
            StreamWriteOpen.Ok(
                AtomicWriteSession(
                    out,
                    onCommit = { Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE) },
                    onAbort = { temp.delete() },
                ),
            )
        } catch (e: IOException) {
            StreamWriteOpen.Error(e.message ?: "Could not write ${path.value}.", denied = target.parentFile?.canWrite() == false)
        }
    }

    private fun entryOf(file: File, name: String): FsEntry? {
        val attrs = try {
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        } catch (e: IOException) {
            return null
        }
        val kind = when {
            attrs.isSymbolicLink -> if (file.isDirectory) EntryKind.DIRECTORY else EntryKind.SYMLINK
            attrs.isDirectory -> EntryKind.DIRECTORY
            attrs.isRegularFile -> EntryKind.FILE
            else -> EntryKind.OTHER
        }
        // A link's size is its target's, which is what a read through it gets.
        val size = if (attrs.isSymbolicLink) file.length() else attrs.size()
        return FsEntry(name, kind, size, attrs.lastModifiedTime().toMillis())
    }

    private fun deleteTree(file: File) {
        if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) file.listFiles()?.forEach { deleteTree(it) }
        if (!file.delete()) throw IOException("Could not delete \"${file.name}\".")
    }
}
