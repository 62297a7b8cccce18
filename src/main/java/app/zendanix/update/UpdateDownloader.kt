package app.zendanix.update

import app.zendanix.runtime.RuntimeChecksum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Downloads the APK a [ReleaseManifest] pinned to its cache directory.
 * It streams the response straight to a file — never buffering the whole APK
 * in memory — and hashes the bytes as it writes them so the digest comes for
 * free with the transfer and can be checked against the signed `apk.sha256`.
 *
 * Two hard stops define the download boundary:
 *  - **HTTPS only.** A manifest whose `apkDownloadUrl` is not `https://` is
 *    refused before the network is touched.
 *  - **SHA-256 pin + sanity cap.** After streaming, the digest is compared to
 *    `apkSha256` with [RuntimeChecksum.matches]. A mismatch DELETES the
 *    downloaded file and fails — a CDN cannot substitute different code for the
 *    signed digest. A byte cap bounds the stream so a hostile or buggy server
 *    can't fill the cache.
 *
 * The verified file is returned; handing it to the system installer is the
 * caller's job.
 */
class UpdateDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build(),
) {

    /**
     * Every path of download ends in exactly one of these two results.
     */
    sealed interface DownloadResult {
        /** The verified APK, at [file], whose stream hashes to [sha256]. */
        data class Done(
            val file: File,
            val sha256: String,
        ) : DownloadResult

        /** Refused or failed, with a human-readable [reason]. */
        data class Failed(
            val reason: String,
        ) : DownloadResult
    }

    /**
     * Fetches [manifest]'s APK into [cacheDir] and verifies it. Runs on
     * [Dispatchers.IO] so it is safe to call from the main thread via a
     * coroutine scope.
     */
    suspend fun download(
        manifest: ReleaseManifest,
        cacheDir: File,
    ): DownloadResult = withContext(Dispatchers.IO) {
        // HTTPS-only guard — before any file or network work.
        if (!manifest.apkDownloadUrl.startsWith("https://")) {
            return@withContext DownloadResult.Failed("apk.downloadUrl must be https (refusing to download over cleartext)")
        }

        val updatesDir = File(cacheDir, UPDATES_DIR)
        // The name depends only on versionCode, so a retry for the same version reuses this path.
        val target = File(updatesDir, "${manifest.versionCode}.apk")

        try {
            // The mkdirs result is ignored. A directory that can't be created surfaces when the
            // output stream opens, and the catch below reports it.
            updatesDir.mkdirs()
            // A stale partial from an aborted attempt must not be appended to or
            // counted against the new digest.
            target.delete()

            val request = Request.Builder().url(manifest.apkDownloadUrl).get().build()
            // use closes the response on every path, including the early returns.
            client.newCall(request).execute().use { response ->
                if (response.code != 200) {
                    // Only exactly 200 is accepted, so a 206 partial body is refused too.
                    return@withContext DownloadResult.Failed("HTTP ${response.code} for ${manifest.apkDownloadUrl}")
                }
                val body = response.body ?: return@withContext DownloadResult.Failed(
                    "empty response body for ${manifest.apkDownloadUrl}",
                )
                when (val streamed = streamToFile(body.byteStream(), target, manifest)) {
                    is StreamOutcome.Refused -> {
                        // The output stream is already closed here, so the partial file can be
                        // removed.
                        target.delete()
                        DownloadResult.Failed(streamed.reason)
                    }
                    is StreamOutcome.Streamed -> {
                        // Reached only when the byte count already equals apkSizeBytes.
                        if (!RuntimeChecksum.matches(streamed.sha256, manifest.apkSha256)) {
                            target.delete()
                            DownloadResult.Failed(
                                "apk sha256 mismatch " +
                                    "(got ${streamed.sha256.take(12)}…, manifest pins ${manifest.apkSha256.take(12)}…) " +
                                    "— downloaded file deleted",
                            )
                        } else {
                            DownloadResult.Done(target, streamed.sha256)
                        }
                    }
                }
            }
        } catch (t: Exception) {
            // Any exception from network or disk lands here, and no partial file is left behind.
            target.delete()
            DownloadResult.Failed("${t::class.java.simpleName}: ${t.message ?: "no detail"}")
        }
    }

    /** The result of streaming: the computed digest, or a refusal mid-transfer. */
    private sealed interface StreamOutcome {
        data class Streamed(val sha256: String) : StreamOutcome
        data class Refused(val reason: String) : StreamOutcome
    }

    /**
     * Streams [input] into [target], hashing as it writes and enforcing the
     * hard byte cap. Returns the lowercase-hex SHA-256 of the bytes written, or
     * [StreamOutcome.Refused] the moment the running size exceeds
     * [MAX_APK_BYTES] — an enormous body is cut off rather than filled onto disk —
     * or when the total differs from the manifest's `apkSizeBytes`.
     */
    private fun streamToFile(
        input: InputStream,
        target: File,
        manifest: ReleaseManifest,
    ): StreamOutcome {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER_BYTES)
        var total = 0L
        FileOutputStream(target).use { out ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Checked before writing, so the chunk that crosses the cap never reaches disk,
                // and at most MAX_APK_BYTES bytes are written.
                if (total > MAX_APK_BYTES) {
                    return StreamOutcome.Refused("APK exceeds the 512 MiB hard cap")
                }
                digest.update(buffer, 0, read)
                out.write(buffer, 0, read)
            }
        }
        // Runs after the whole stream, so a truncated or padded body is refused. Because the cap
        // is checked first, an apkSizeBytes above the cap can never pass.
        if (total != manifest.apkSizeBytes) {
            return StreamOutcome.Refused(
                "APK size mismatch: downloaded $total bytes, the signed manifest pins ${manifest.apkSizeBytes}",
            )
        }
        return StreamOutcome.Streamed(digest.digest().toHex())
    }

    /**
     * A negative byte still formats as two digits (-1 gives "ff"), so a 32-byte digest yields 64
     * characters.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }

    /**
     * MAX_APK_BYTES is 512 × 1024 × 1024 = 536,870,912 bytes.
     */
    companion object {
        /** Per-call network timeout. */
        const val TIMEOUT_SECONDS = 10L

        /** Read buffer size. */
        private const val BUFFER_BYTES = 64 * 1024

        /** Downloaded files live under `cacheDir/updates/`. */
        const val UPDATES_DIR = "updates"

        /**
         * Hard cap on the downloaded size, so a hostile or buggy server sending
         * an absurdly large body cannot fill the cache.
         */
        const val MAX_APK_BYTES = 512L * 1024 * 1024
    }
}
