/*
 * Carries out the explorer's file operations on StorageArea objects: creating, renaming, deleting,
 * sizing, and copying or moving entries. Each call blocks, and the operations that change storage
 * turn an IOException into a failed OpOutcome whose message is shown to the user. checkRename runs
 * before executeRename so the user can be asked about a name collision, and executeRename checks
 * again unless overwrite is set. Transfers walk folders recursively through copyTree and write
 * each file through writeStream, which uses an AtomicWriteSession so no file is left half written,
 * while a shared AtomicLong counts the bytes.
 */
package app.zendanix.files

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

/** The file operations behind the explorer's menus; each blocks and returns an [OpOutcome] to show. */
object ExplorerOps {
    data class OpOutcome(val success: Boolean, val message: String) {
        companion object {
            fun ok(message: String) = OpOutcome(true, message)
            fun fail(message: String) = OpOutcome(false, message)
        }
    }

    /**
     * The result of checkRename, tested in this order: Unchanged when the trimmed name equals the
     * current one, then Invalid, then Collision when a sibling already has the name, and otherwise
     * Clear.
     */
    sealed interface RenameCheck {
        data class Invalid(val reason: String) : RenameCheck
        data object Unchanged : RenameCheck
        data class Collision(val existing: FsEntry) : RenameCheck
        data object Clear : RenameCheck
    }

    /**
     * Joins a folder and a name without doubling the slash at the root: "/" and "a" give "/a",
     * while "/x" and "a" give "/x/a". The name itself is not checked here.
     */
    fun composeChild(dir: AreaPath, name: String): AreaPath =
        AreaPath(if (dir.value == "/") "/$name" else "${dir.value}/$name")

    fun executeCreateDirectory(area: StorageArea, dir: AreaPath, name: String): OpOutcome =
        create(area, dir, name, folder = true)

    fun executeCreateFile(area: StorageArea, dir: AreaPath, name: String): OpOutcome =
        create(area, dir, name, folder = false)

    private fun create(area: StorageArea, dir: AreaPath, name: String, folder: Boolean): OpOutcome {
        val trimmed = name.trim()
        PathSafety.nameProblem(trimmed)?.let { return OpOutcome.fail(it) }
        // Any existing entry of that name, file or folder, blocks the create.
        if (area.stat(composeChild(dir, trimmed)) != null) return OpOutcome.fail("\"$trimmed\" already exists here.")
        return try {
            if (folder) area.createDirectory(dir, trimmed) else area.createFile(dir, trimmed)
            OpOutcome.ok(if (folder) "Created folder \"$trimmed\"." else "Created \"$trimmed\".")
        } catch (e: IOException) {
            OpOutcome.fail(e.message ?: "Could not create \"$trimmed\".")
        }
    }

    fun checkRename(area: StorageArea, path: AreaPath, newName: String): RenameCheck {
        val trimmed = newName.trim()
        // Unchanged is tested before the name rules, so keeping the old name never reports a
        // problem.
        if (trimmed == path.name) return RenameCheck.Unchanged
        PathSafety.nameProblem(trimmed)?.let { return RenameCheck.Invalid(it) }
        val parent = path.parent ?: return RenameCheck.Invalid("The area's root can't be renamed.")
        val existing = area.stat(composeChild(parent, trimmed))
        return if (existing != null) RenameCheck.Collision(existing) else RenameCheck.Clear
    }

    fun executeRename(area: StorageArea, path: AreaPath, newName: String, overwrite: Boolean): OpOutcome {
        val trimmed = newName.trim()
        val parent = path.parent ?: return OpOutcome.fail("The area's root can't be renamed.")
        // Without overwrite the collision is tested again here, because the folder may have
        // changed since checkRename ran.
        if (!overwrite && area.stat(composeChild(parent, trimmed)) != null) {
            return OpOutcome.fail("\"$trimmed\" already exists here.")
        }
        return try {
            area.rename(path, trimmed)
            OpOutcome.ok("Renamed to \"$trimmed\".")
        } catch (e: IOException) {
            OpOutcome.fail(e.message ?: "Could not rename \"${path.name}\".")
        }
    }

    fun executeDelete(area: StorageArea, path: AreaPath): OpOutcome = try {
        area.delete(path)
        OpOutcome.ok("Deleted \"${path.name}\".")
    } catch (e: IOException) {
        OpOutcome.fail(e.message ?: "Could not delete \"${path.name}\".")
    }

    /** Bytes under [path]: a file's size, or the sum over a folder's files. */
    fun treeSize(area: StorageArea, path: AreaPath): Long {
        val entry = area.stat(path) ?: return 0L
        if (entry.kind != EntryKind.DIRECTORY) return entry.sizeBytes
        // A folder that can't be listed counts as 0 instead of failing the whole sum. For example,
        // a folder holding files of 10 and 20 bytes and an unreadable subfolder gives 30.
        return runCatching { area.list(path).sumOf { treeSize(area, composeChild(path, it.name)) } }.getOrDefault(0L)
    }

    /**
     * Copies (or moves, when [move]) [source] of [from] into folder [targetDir] of [to], replacing
     * an entry of the same name only when [overwrite]. [counter] counts the bytes written.
     */
    fun executeTransfer(
        from: StorageArea,
        source: AreaPath,
        to: StorageArea,
        targetDir: AreaPath,
        move: Boolean,
        overwrite: Boolean,
        counter: AtomicLong = AtomicLong(),
    ): OpOutcome {
        val name = source.name
        val target = composeChild(targetDir, name)
        val verb = if (move) "Moved" else "Copied"
        // Within one area, this refuses a copy onto itself or into its own subtree, for example
        // source /a with targetDir /a or /a/b. The "/" suffix keeps /ab from matching /a.
        if (from.id == to.id && (target == source || targetDir.value.startsWith(source.value + "/") || targetDir == source)) {
            return OpOutcome.fail("\"$name\" can't be ${verb.lowercase()} into itself.")
        }
        val existing = to.stat(target)
        if (existing != null && !overwrite) return OpOutcome.fail("\"$name\" already exists here.")
        // Replacing target would delete a folder that holds the source before the source is read.
        // For example, source /x/x sent to targetDir / gives target /x, which contains /x/x.
        if (existing != null && from.id == to.id && source.value.startsWith(target.value + "/")) {
            return OpOutcome.fail("\"$name\" can't replace a folder that contains it.")
        }
        return try {
            val entry = from.stat(source) ?: return OpOutcome.fail("\"$name\" no longer exists.")
            // The existing entry is removed first so that copyTree creates the name afresh.
            if (existing != null) to.delete(target)
            copyTree(from, source, entry, to, targetDir, counter)
            // The source is deleted only after the whole tree has been copied, so a move that
            // fails part way leaves the source in place.
            if (move) from.delete(source)
            OpOutcome.ok("$verb \"$name\".")
        } catch (e: IOException) {
            OpOutcome.fail(e.message ?: "Could not ${if (move) "move" else "copy"} \"$name\".")
        }
    }

    /**
     * Folders are recreated and their children copied depth first. Anything that is not a
     * directory, symlinks included, is copied as a byte stream.
     */
    private fun copyTree(from: StorageArea, source: AreaPath, entry: FsEntry, to: StorageArea, targetDir: AreaPath, counter: AtomicLong) {
        if (entry.kind == EntryKind.DIRECTORY) {
            to.createDirectory(targetDir, entry.name)
            val inner = composeChild(targetDir, entry.name)
            from.list(source).forEach { copyTree(from, composeChild(source, it.name), it, to, inner, counter) }
        } else {
            val input = when (val r = from.openRead(source)) {
                is StreamRead.Ok -> r.stream
                is StreamRead.Error -> throw IOException(r.reason)
            }
            input.use { writeStream(to, composeChild(targetDir, entry.name), it, counter) }
        }
    }

    /** Writes [input] to [target] of [area] whole or not at all, counting bytes into [counter]. */
    @Throws(IOException::class)
    fun writeStream(area: StorageArea, target: AreaPath, input: InputStream, counter: AtomicLong = AtomicLong()) {
        val session = when (val w = area.openWrite(target)) {
            is StreamWriteOpen.Ok -> w.session
            is StreamWriteOpen.Error -> throw IOException(w.reason)
        }
        try {
            // Data goes in 64 KiB chunks, and counter grows only after a chunk is written, so
            // progress never runs ahead of the output.
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                session.output.write(buffer, 0, n)
                counter.addAndGet(n.toLong())
            }
            session.commit()
        } catch (e: IOException) {
            // abort returns at once if commit already ran, so a failing commit, which runs onAbort
            // itself, is not aborted twice.
            session.abort()
            throw e
        }
    }
}
