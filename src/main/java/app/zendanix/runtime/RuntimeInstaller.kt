/*
 * Runs an install as a fixed chain: install reports DOWNLOADING, VERIFYING, EXTRACTING,
 * CONFIGURING and READY through onState, and any exception stops it where it is. The blob and the
 * staging tree live under storage.transientDir, and the staging tree is moved onto rootfsDir in
 * one rename. The installed marker is removed before the old rootfs and is written only after
 * configure, so an interrupted run leaves a rootfs without a marker. open serves both fetchToken
 * and download. extract relies on safeRelative and ensureInside to keep every write under the
 * root.
 */
package app.zendanix.runtime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

/**
 * Downloads the pinned rootfs blob (anonymous registry token first, when the spec names a token
 * URL), checks its size and sha256 against the spec, extracts the tar (gzip or plain) into the
 * rootfs and prepares it for guest sessions. Errors are thrown; [RuntimeCrashGuard] turns them
 * into a FAILED state.
 */
class RuntimeInstaller(private val storage: RuntimeStorage) {

    /** One pinned rootfs blob (see [RuntimePin.spec]). */
    data class RootfsSpec(
        val url: String,
        /** Hex digest, without the `sha256:` prefix. */
        val sha256: String,
        val sizeBytes: Long,
        val distribution: String,
        val distributionVersion: String,
        val architecture: String,
        /** Anonymous pull-token endpoint of the registry; null when the blob needs none. */
        val tokenUrl: String? = null,
    )

    suspend fun install(
        spec: RootfsSpec,
        onEvent: (RuntimeInstallEvent) -> Unit,
        onState: (RuntimeState) -> Unit,
    ) = withContext(Dispatchers.IO) {
        /**
         * Clears a blob or staging tree left by an earlier interrupted run; the mkdirs after it
         * recreates the folder that downloadFile and stagingDir live in.
         */
        storage.cleanupTransient()
        storage.transientDir.mkdirs()

        onState(RuntimeState.DOWNLOADING)
        /**
         * A null or blank tokenUrl skips the token request, and the blob request then carries no
         * Authorization header.
         */
        val token = spec.tokenUrl?.takeIf { it.isNotBlank() }?.let { fetchToken(it) }
        /**
         * The digest is computed while streaming, so the blob is not read a second time for the
         * checksum.
         */
        val actualSha = download(spec, token, storage.downloadFile, onEvent)

        onState(RuntimeState.VERIFYING)
        val actualSize = storage.downloadFile.length()
        /**
         * download only rejects a body that grows past the pin, so a shorter one must be caught
         * here. For example, a stream that ends after 60 MB of a pinned 100 MB throws.
         */
        if (actualSize != spec.sizeBytes) {
            throw IOException("size mismatch: downloaded $actualSize bytes, expected ${spec.sizeBytes}")
        }
        if (!RuntimeChecksum.matches(actualSha, spec.sha256)) {
            throw IOException("sha256 mismatch: expected ${spec.sha256}, got $actualSha")
        }

        onState(RuntimeState.EXTRACTING)
        val staging = storage.stagingDir
        /**
         * Clears leftovers from a failed extraction so they do not mix into the new tree.
         */
        RuntimeStorage.deleteTree(staging)
        staging.mkdirs()
        storage.downloadFile.inputStream().buffered().use { extract(it, staging) }
        /**
         * After this line, a crash before markInstalled leaves rootfsDir present with no marker,
         * which RuntimeManager.refresh reports as REPAIR_REQUIRED.
         */
        storage.installedMarker.delete()
        RuntimeStorage.deleteTree(storage.rootfsDir)
        storage.rootfsDir.parentFile?.mkdirs()
        /**
         * stagingDir and rootfsDir both sit under runtimeDir, so this is a rename. ATOMIC_MOVE
         * throws rather than falling back to a copy.
         */
        Files.move(staging.toPath(), storage.rootfsDir.toPath(), StandardCopyOption.ATOMIC_MOVE)

        onState(RuntimeState.CONFIGURING)
        configure(storage.rootfsDir)
        /**
         * Only reached once configure has succeeded; the marker records the pinned digest.
         */
        storage.markInstalled(spec.sha256)
        storage.cleanupTransient()
        onState(RuntimeState.READY)
    }

    /**
     * GET [url]; redirects are followed by hand so the registry token is never sent to another
     * host (the registry hands blobs out from a CDN).
     */
    private fun open(url: String, token: String?): HttpURLConnection {
        var current = URL(url)
        var auth = token
        // Allows the first request plus MAX_REDIRECTS hops. With 5, a sixth redirect leaves the
        // loop and reaches the throw below.
        repeat(MAX_REDIRECTS + 1) {
            val connection = current.openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.instanceFollowRedirects = false
            if (auth != null) connection.setRequestProperty("Authorization", "Bearer $auth")
            // Reading responseCode sends the request. Only 200 returns a connection, so 206 or 204
            // end in the throw below.
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_OK) return connection
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            if (code !in 300..399 || location == null) throw IOException("HTTP $code from ${current.host}")
            // Resolves a relative Location against the current URL.
            val next = URL(current, location)
            // Once the token is dropped it stays dropped, even if a later hop returns to the first
            // host.
            if (next.host != current.host) auth = null
            current = next
        }
        throw IOException("too many redirects from ${URL(url).host}")
    }

    private fun fetchToken(tokenUrl: String): String {
        // The token endpoint itself is asked without credentials.
        val connection = open(tokenUrl, null)
        val body = try {
            connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
        val json = Json.parseToJsonElement(body).jsonObject
        // Prefers "token" over "access_token"; if neither key is present, it throws IOException.
        return (json["token"] ?: json["access_token"])?.jsonPrimitive?.content
            ?: throw IOException("the registry gave no pull token")
    }

    /** Streams the blob to [target], reporting progress; returns its sha256 (hex). */
    private suspend fun download(
        spec: RootfsSpec,
        token: String?,
        target: File,
        onEvent: (RuntimeInstallEvent) -> Unit,
    ): String {
        val connection = open(spec.url, token)
        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        try {
            connection.inputStream.use { input ->
                target.outputStream().use { out ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    // Starting at -1 sends the first threshold report at 524288 bytes, which is 8
                    // reads of 64 KiB. The next comes at 1048576.
                    var reported = -1L
                    onEvent(RuntimeInstallEvent.DownloadProgress(0L, spec.sizeBytes))
                    while (true) {
                        // Throws CancellationException between reads once the install's job is
                        // cancelled; the finally block still disconnects.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        read += n
                        // Checked before writing, so no byte past the pinned size reaches the
                        // file.
                        if (read > spec.sizeBytes) {
                            throw IOException("the download is larger than the pinned ${spec.sizeBytes} bytes")
                        }
                        digest.update(buffer, 0, n)
                        out.write(buffer, 0, n)
                        if (read - reported >= PROGRESS_STEP_BYTES) {
                            reported = read
                            onEvent(RuntimeInstallEvent.DownloadProgress(read, spec.sizeBytes))
                        }
                    }
                    // Makes the last event carry the final count. An empty body reports 0 a second
                    // time, because reported is still -1.
                    if (reported != read) onEvent(RuntimeInstallEvent.DownloadProgress(read, spec.sizeBytes))
                }
            }
        } finally {
            connection.disconnect()
        }
        return RuntimeChecksum.hex(digest.digest())
    }

    /** Unpacks a tar (gzip-compressed or not) into [root], never writing outside it. */
    internal suspend fun extract(source: InputStream, root: File) {
        val input = BufferedInputStream(source)
        input.mark(2)
        // Compares the gzip magic bytes. If the first byte is not 0x1f, the second is never read,
        // and reset rewinds either way.
        val gzip = input.read() == 0x1f && input.read() == 0x8b
        input.reset()
        // Resolving the root's own links lets ensureInside compare real paths; the root must
        // already exist.
        val rootPath = root.toPath().toRealPath()
        // Hard links wait until every file is written, since an archive may name a target that
        // comes later.
        val hardLinks = mutableListOf<Pair<Path, Path>>()
        TarArchiveInputStream(if (gzip) GZIPInputStream(input) else input).use { tar ->
            while (true) {
                currentCoroutineContext().ensureActive()
                val entry: TarArchiveEntry = tar.nextEntry ?: break
                val relative = safeRelative(entry.name) ?: continue
                // OCI whiteouts only matter between layers; a single layer has nothing to hide.
                if (relative.fileName.toString().startsWith(".wh.")) continue
                // Checks the parent through its real path, so an earlier extracted link in the
                // path that points outside the root makes this throw.
                val dest = rootPath.resolve(relative)
                val parent = dest.parent
                ensureInside(rootPath, parent)
                Files.createDirectories(parent)
                when {
                    entry.isDirectory -> {
                        // Replaces a file or link at that path with a folder, and keeps a folder
                        // that is already there.
                        if (!Files.isDirectory(dest, LinkOption.NOFOLLOW_LINKS)) {
                            Files.deleteIfExists(dest)
                            Files.createDirectories(dest)
                        }
                        applyMode(dest.toFile(), entry.mode, directory = true)
                    }
                    entry.isSymbolicLink -> {
                        // createSymbolicLink fails if the path exists, so any entry there is
                        // removed first; the link text is stored as given.
                        Files.deleteIfExists(dest)
                        Files.createSymbolicLink(dest, Paths.get(entry.linkName))
                    }
                    entry.isLink -> {
                        val target = safeRelative(entry.linkName) ?: continue
                        hardLinks += dest to rootPath.resolve(target)
                    }
                    entry.isFile -> {
                        Files.deleteIfExists(dest)
                        // copyTo reads only the current entry's bytes from the tar stream.
                        Files.newOutputStream(dest).use { tar.copyTo(it) }
                        applyMode(dest.toFile(), entry.mode, directory = false)
                    }
                    // Devices, fifos and sockets cannot be made here; the launcher binds /dev.
                    else -> Unit
                }
            }
        }
        for ((dest, target) in hardLinks) {
            ensureInside(rootPath, target.parent)
            // Skips targets that are missing or are not plain files, such as links.
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) continue
            Files.deleteIfExists(dest)
            try {
                Files.createLink(dest, target)
            } catch (e: Exception) {
                // When the filesystem refuses a hard link, a copy with the target's attributes
                // takes its place.
                Files.copy(target, dest, StandardCopyOption.COPY_ATTRIBUTES)
            }
        }
    }

    /** Prepares a freshly extracted rootfs for guest sessions. */
    private fun configure(rootfs: File) {
        File(rootfs, "root").mkdirs()
        // Gives every user write and search rights on the guest's /tmp.
        File(rootfs, "tmp").apply { mkdirs(); setWritable(true, false); setExecutable(true, false) }
        // An empty server list keeps a resolv.conf that already names a resolver, or else writes
        // the fallback resolvers.
        if (!GuestEnvironment.ensureDnsResolvers(rootfs, emptyList())) {
            throw IOException("could not write the guest's etc/resolv.conf")
        }
        if (!GuestEnvironment.ensureDebianBase(rootfs)) {
            throw IOException("could not prepare apt's folders in the guest")
        }
        GuestEngines.ensureEngineBanner(rootfs)
    }

    private fun safeRelative(name: String): Path? {
        // For example, "./etc/hosts" becomes "etc/hosts", "/./usr" becomes "usr", and "./" becomes
        // null.
        val trimmed = name.trimStart('/').removePrefix("./").trimStart('/')
        if (trimmed.isEmpty() || trimmed == ".") return null
        // normalize folds "..", so "usr/../../etc" becomes "../etc" and is rejected, and "a/.."
        // becomes empty and is rejected too.
        val path = Paths.get(trimmed).normalize()
        if (path.isAbsolute || path.startsWith("..") || path.toString().isEmpty()) return null
        return path
    }

    /** Throws when [dir] (or its deepest existing ancestor) resolves outside [root]. */
    private fun ensureInside(root: Path, dir: Path) {
        var existing: Path? = dir
        // Walks up to the deepest existing folder, because createDirectories has not yet run for
        // new parents; toRealPath then follows any links in it.
        while (existing != null && !Files.exists(existing)) existing = existing.parent
        val real = existing?.toRealPath() ?: throw IOException("bad archive path: $dir")
        if (!real.startsWith(root)) throw IOException("archive entry leads outside the rootfs: $dir")
    }

    /** Owner keeps read/write; group/other read and execute bits carry over as "everyone". */
    private fun applyMode(file: File, mode: Int, directory: Boolean) {
        // Octal 044 is the group and other read bits. Mode 0644 is readable by everyone, while
        // 0600 is readable by the owner only.
        val shared = mode and 0b000_100_100 != 0
        file.setReadable(true, !shared)
        file.setWritable(true, true)
        // Only ever grants execute. A 0755 file becomes executable by everyone, a 0700 file by the
        // owner only, a 0644 file gets no call, and a 0700 folder is searchable by the owner only.
        if (directory || mode and 0b001_001_001 != 0) {
            file.setExecutable(true, !(directory && shared) && mode and 0b000_001_001 == 0)
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 20_000
        const val READ_TIMEOUT_MS = 60_000
        const val MAX_REDIRECTS = 5
        const val BUFFER_BYTES = 64 * 1024
        /**
         * One progress event per 512 KiB downloaded.
         */
        const val PROGRESS_STEP_BYTES = 512L * 1024
    }
}
