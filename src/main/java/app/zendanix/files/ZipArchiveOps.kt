package app.zendanix.files

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Zip and extract inside an area, with progress and cancel. */
object ZipArchiveOps {
    /** Where a zip or extract stands: the entry at hand and the counts so far. */
    data class Progress(
        val compress: Boolean,
        val currentName: String?,
        val entriesDone: Int,
        val bytesDone: Long,
        val totalBytes: Long?,
    )

    sealed interface ZipResult {
        data class Ok(val message: String) : ZipResult
        data class Failed(val reason: String) : ZipResult
        data object Cancelled : ZipResult
    }

    private class Cancel : IOException()

    /** Zips [names] of folder [dir] into [target]; the zip appears only when complete. */
    fun compress(
        area: StorageArea,
        dir: AreaPath,
        names: List<String>,
        target: AreaPath,
        progress: (Progress) -> Unit,
        cancelled: () -> Boolean,
    ): ZipResult {
        val total = names.sumOf { ExplorerOps.treeSize(area, ExplorerOps.composeChild(dir, it)) }
        val session = when (val w = area.openWrite(target)) {
            is StreamWriteOpen.Ok -> w.session
            is StreamWriteOpen.Error -> return ZipResult.Failed(w.reason)
        }
        var entries = 0
        val bytes = AtomicLong()
        fun add(zip: ZipOutputStream, path: AreaPath, entryName: String) {
            if (cancelled()) throw Cancel()
            val entry = area.stat(path) ?: return
            if (entry.kind == EntryKind.DIRECTORY) {
                zip.putNextEntry(ZipEntry("$entryName/"))
                zip.closeEntry()
                area.list(path).forEach { add(zip, ExplorerOps.composeChild(path, it.name), "$entryName/${it.name}") }
                return
            }
            progress(Progress(true, entryName, entries, bytes.get(), total))
            zip.putNextEntry(ZipEntry(entryName))
            when (val r = area.openRead(path)) {
                is StreamRead.Ok -> r.stream.use { copy(it, zip, bytes, cancelled) }
                is StreamRead.Error -> throw IOException(r.reason)
            }
            zip.closeEntry()
            entries++
            progress(Progress(true, entryName, entries, bytes.get(), total))
        }
        return try {
            val zip = ZipOutputStream(session.output)
            names.forEach { add(zip, ExplorerOps.composeChild(dir, it), it) }
            zip.finish()
            session.commit()
            ZipResult.Ok("Created \"${target.name}\" ($entries file${if (entries == 1) "" else "s"}).")
        } catch (e: Cancel) {
            session.abort()
            ZipResult.Cancelled
        } catch (e: IOException) {
            session.abort()
            ZipResult.Failed(e.message ?: "Could not create \"${target.name}\".")
        }
    }

    /**
     * Extracts zip [zipPath] into folder [targetDir] (made when missing). An entry whose name
     * would lead outside [targetDir] stops the extract.
     */
    fun extract(
        area: StorageArea,
        zipPath: AreaPath,
        targetDir: AreaPath,
        progress: (Progress) -> Unit,
        cancelled: () -> Boolean,
    ): ZipResult {
        val total = area.stat(zipPath)?.sizeBytes
        val input = when (val r = area.openRead(zipPath)) {
            is StreamRead.Ok -> r.stream
            is StreamRead.Error -> return ZipResult.Failed(r.reason)
        }
        val read = AtomicLong()
        var entries = 0
        return try {
            ensureFolder(area, targetDir)
            ZipInputStream(Counting(input, read)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (cancelled()) throw Cancel()
                    val inner = PathSafety.validatePath("/" + entry.name.trimEnd('/'))
                        ?: throw IOException("\"${entry.name}\" leads outside the folder; extract stopped.")
                    if (inner.value == "/") continue
                    val target = AreaPath(if (targetDir.value == "/") inner.value else targetDir.value + inner.value)
                    if (entry.isDirectory) {
                        ensureFolder(area, target)
                    } else {
                        target.parent?.let { ensureFolder(area, it) }
                        ExplorerOps.writeStream(area, target, NoClose(zip))
                        entries++
                    }
                    progress(Progress(false, inner.name, entries, read.get(), total))
                }
            }
            ZipResult.Ok("Extracted $entries file${if (entries == 1) "" else "s"} to ${targetDir.value}.")
        } catch (e: Cancel) {
            ZipResult.Cancelled
        } catch (e: IOException) {
            ZipResult.Failed(e.message ?: "Could not extract \"${zipPath.name}\".")
        } finally {
            runCatching { input.close() }
        }
    }

    private fun ensureFolder(area: StorageArea, dir: AreaPath) {
        val entry = area.stat(dir)
        if (entry?.kind == EntryKind.DIRECTORY) return
        if (entry != null) throw IOException("\"${dir.name}\" exists and is not a folder.")
        val parent = dir.parent ?: return
        ensureFolder(area, parent)
        area.createDirectory(parent, dir.name)
    }

    private fun copy(input: InputStream, out: ZipOutputStream, bytes: AtomicLong, cancelled: () -> Boolean) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            if (cancelled()) throw Cancel()
            val n = input.read(buffer)
            if (n < 0) return
            out.write(buffer, 0, n)
            bytes.addAndGet(n.toLong())
        }
    }

    private class Counting(input: InputStream, private val count: AtomicLong) : FilterInputStream(input) {
        override fun read(): Int = super.read().also { if (it >= 0) count.incrementAndGet() }
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count.addAndGet(it.toLong()) }
    }

    /** Hands one zip entry on without closing the zip stream behind it. */
    private class NoClose(input: InputStream) : FilterInputStream(input) {
        override fun close() = Unit
    }
}
