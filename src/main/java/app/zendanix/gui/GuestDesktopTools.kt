package app.zendanix.gui

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Installs the desktop's guest helper files from the app's packaged assets into
 * the guest rootfs.
 *
 * Every file is checked against the SHA-256 digest listed for it in the packaged
 * manifest before it is moved into place. After a successful install a marker
 * holding the manifest's digest is written, so a later call can leave the guest
 * alone when the marker and every installed file still match.
 */
object GuestDesktopTools {

    /** Asset directory that holds the packaged guest files. */
    const val ASSET_DIR = "gui-guest"

    /** Manifest of the packaged files, one `sha256sum` line per file. */
    const val MANIFEST_ASSET = "$ASSET_DIR/manifest.txt"

    /** Relative to `rootfs/`. */
    const val INSTALL_RELATIVE = "extra/gui/native"

    /** Relative to `rootfs/`. */
    const val MARKER_RELATIVE = "$INSTALL_RELATIVE/.installed"

    /** Relative to `rootfs/`. Holds a one-line record of the last outcome. */
    const val STATUS_RELATIVE = "$INSTALL_RELATIVE/.status"

    /** Files the manifest must list for this build to be able to install. */
    private val REQUIRED_FILES = listOf("ps-input.so", "ps-capture", "session-desktop.sh", "weston.ini")

    sealed interface Result {
        /** The marker and every manifest file already match; nothing was written. */
        data object Current : Result
        /** [files] files were installed. */
        data class Installed(val files: Int) : Result
        /** This build does not carry the guest files it needs; [reason] says what is missing. */
        data class NotBundled(val reason: String) : Result
        /** The install failed; [reason] is the error message. */
        data class Failed(val reason: String) : Result
    }

    /** A user-presentable explanation for an outcome that is not "nothing to do". */
    fun problem(result: Result): String? = when (result) {
        is Result.Current, is Result.Installed -> null
        is Result.NotBundled -> "This build of ZendaNix does not include the desktop's " +
            "guest files (${result.reason}). Install a build that does."
        is Result.Failed -> "Could not install the desktop's guest files: ${result.reason}"
    }

    /**
     * Brings the guest's helpers to this build's content, if needed, without
     * throwing, and records the outcome in the status file.
     */
    fun ensureInstalled(rootfsDir: File, openAsset: (String) -> InputStream): Result {
        val result = try {
            install(rootfsDir, openAsset)
        } catch (e: Exception) {
            // Falls back to the class name so the reason is never null and rarely empty.
            Result.Failed(e.message ?: e.javaClass.simpleName)
        }
        writeStatus(rootfsDir, result)
        return result
    }

    /**
     * Diagnostics only: any failure while writing the status file is ignored.
     */
    private fun writeStatus(rootfsDir: File, result: Result) {
        runCatching {
            val location = File(rootfsDir, STATUS_RELATIVE)
            location.parentFile?.mkdirs()
            val line = when (result) {
                is Result.Current -> "state=OK source=fastpath"
                is Result.Installed -> "state=OK source=install files=${result.files}"
                is Result.NotBundled -> "state=NOT_BUNDLED reason=${result.reason}"
                is Result.Failed -> "state=FAILED reason=${result.reason.replace('\n', ' ').take(200)}"
            }
            location.writeText("$line ts=${System.currentTimeMillis()}\n")
        }
    }

    private fun install(rootfsDir: File, openAsset: (String) -> InputStream): Result {
        val manifest = try {
            // Only an IOException means the manifest is absent. Other exceptions reach
            // ensureInstalled and become Failed.
            openAsset(MANIFEST_ASSET).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: IOException) {
            return Result.NotBundled("no manifest")
        }
        val entries = parseManifest(manifest)
        val missing = REQUIRED_FILES.filter { required -> entries.none { it.path == required } }
        if (missing.isNotEmpty()) {
            return Result.NotBundled("missing ${missing.joinToString(", ")}")
        }

        val dest = File(rootfsDir, INSTALL_RELATIVE)
        val digest = digestOf(manifest)

        // Skip the install when the marker and every installed file already match.
        if (isCurrent(dest, entries, digest)) return Result.Current

        // Each file is written under a temporary name, verified, then moved into place.
        for (entry in entries) {
            place(dest, entry, openAsset)
        }
        // Remove leftover files under `gpu/` that the manifest no longer lists.
        pruneStale(dest, entries)
        // The marker is written last, so an interrupted install is redone on the
        // next call instead of being trusted.
        val marker = File(rootfsDir, MARKER_RELATIVE)
        // The marker is staged and moved the same way as the other files, so a marker that exists
        // is never half-written.
        val staged = File(marker.parentFile, ".installed.new")
        staged.writeText("$digest\n")
        moveInto(staged, marker)
        return Result.Installed(files = entries.size)
    }

    /**
     * Deletes files under the `gpu` directory that no manifest entry names.
     */
    private fun pruneStale(dest: File, entries: List<Entry>) {
        val store = File(dest, "gpu")
        if (!store.isDirectory) return
        val carried = entries.map { it.path }.toSet()
        for (file in store.walkBottomUp().filter { it.isFile }) {
            // Separators are normalised to `/` so these paths compare equal to manifest paths.
            // Empty directories are left in place, and a failed delete is ignored.
            val relative = file.relativeTo(dest).invariantSeparatorsPath
            if (relative in carried) continue
            runCatching { file.delete() }
        }
    }

    /**
     * True when the marker holds [digest] and every entry's file exists with the
     * digest the manifest lists for it.
     */
    private fun isCurrent(dest: File, entries: List<Entry>, digest: String): Boolean {
        val marker = File(dest, ".installed")
        // The marker holds the digest of the whole manifest text, so any change to the manifest,
        // even to whitespace, forces a full reinstall.
        if (!marker.isFile || marker.readText().trim() != digest) return false
        return entries.all { entry ->
            val file = File(dest, entry.path)
            // A file that cannot be read counts as a mismatch rather than an error.
            file.isFile && runCatching { sha256File(file) == entry.sha256 }.getOrDefault(false)
        }
    }

    private fun place(dest: File, entry: Entry, openAsset: (String) -> InputStream) {
        val target = File(dest, entry.path)
        // A path that resolves outside the install directory is refused.
        if (!target.canonicalFile.toPath().startsWith(dest.canonicalFile.toPath())) {
            throw IOException("path escapes the install directory: ${entry.path}")
        }
        target.parentFile?.mkdirs()
        // The temporary file sits in the target's own directory, so the move stays on one
        // filesystem and an atomic rename is possible.
        val tmp = File(target.parentFile, ".${target.name}.new")
        val sha = MessageDigest.getInstance("SHA-256")
        try {
            openAsset("$ASSET_DIR/${entry.path}").use { input ->
                DigestInputStream(input, sha).use { digesting ->
                    tmp.outputStream().use { out -> digesting.copyTo(out) }
                }
            }
            val actual = sha.digest().toHex()
            if (actual != entry.sha256) {
                throw IOException(
                    "${entry.path} does not match its manifest digest " +
                        "(expected ${entry.sha256}, got $actual) — the packaged files are inconsistent"
                )
            }
            // Afterwards the file is readable and executable by everyone but writable only by its
            // owner.
            tmp.setReadable(true, false)
            @Suppress("SetWritable")
            tmp.setWritable(true, true)
            tmp.setExecutable(true, false)
            moveInto(tmp, target)
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes
            // leftovers from a failed copy or digest mismatch.
            if (tmp.exists()) tmp.delete()
        }
    }

    private fun moveInto(tmp: File, target: File) {
        try {
            Files.move(
                tmp.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // This fallback still replaces the target but is not atomic.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    data class Entry(val sha256: String, val path: String)

    fun parseManifest(text: String): List<Entry> = text.lineSequence().mapNotNull { line ->
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return@mapNotNull null
        // `<64-hex>  <relative-path>` — exactly what `sha256sum` writes.
        if (trimmed.indexOf("  ") != 64) throw IOException("malformed manifest line: $trimmed")
        val sha = trimmed.substring(0, 64)
        /**
         * The path starts after the two spaces at 64 and 65. Because the line was trimmed,
         * trailing spaces in a path are lost.
         */
        val path = trimmed.substring(66)
        /**
         * Uppercase hex is rejected, because digests are compared as strings against the lowercase
         * output of toHex.
         */
        if (!sha.all { it in '0'..'9' || it in 'a'..'f' }) {
            throw IOException("malformed digest in manifest line: $trimmed")
        }
        // Reject paths that are empty or absolute, or that contain empty, `.` or `..` segments.
        val parts = path.split('/')
        if (path.isEmpty() || path.startsWith("/") || parts.any { it.isEmpty() || it == "." || it == ".." }) {
            throw IOException("unsafe path in manifest: $path")
        }
        Entry(sha256 = sha, path = path)
    }.toList()

    /** SHA-256 of [text]'s UTF-8 bytes, as lowercase hex. */
    fun digestOf(text: String): String = sha256(text.toByteArray(Charsets.UTF_8))

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

    private fun sha256File(file: File): String {
        val sha = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sha.update(buffer, 0, read)
            }
        }
        return sha.digest().toHex()
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest is 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
