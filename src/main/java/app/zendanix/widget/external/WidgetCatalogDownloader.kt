package app.zendanix.widget.external

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Fetches the widget catalog, the manifests and the plugin JARs it names, all relative to
 * [catalogUrl]. Every failure comes back as a one-line reason.
 */
class WidgetCatalogDownloader(
    private val catalogUrl: String = DEFAULT_CATALOG_URL,
    /** Publisher kid → base64url Ed25519 key the catalog's entries are verified under. */
    val publisherKeys: Map<String, String> = WidgetSignatureVerifier.PUBLISHER_KEYS,
) {
    sealed interface CatalogResult {
        data class Done(val catalog: WidgetCatalog, val raw: JsonObject?) : CatalogResult
        data class Failed(val reason: String) : CatalogResult
    }

    sealed interface ManifestResult {
        data class Done(val manifest: WidgetManifest) : ManifestResult
        data class Failed(val reason: String) : ManifestResult
    }

    sealed interface PluginDownload {
        data object Done : PluginDownload
        data class Failed(val reason: String) : PluginDownload
    }

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetch(): CatalogResult {
        val text = get(catalogUrl, MAX_CATALOG_BYTES)?.toString(Charsets.UTF_8)
            ?: return CatalogResult.Failed("catalog download failed")
        val catalog = WidgetCatalogCodec.parse(text) ?: return CatalogResult.Failed("catalog is not valid JSON")
        return CatalogResult.Done(WidgetCatalogCodec.sanitize(catalog), WidgetCatalogCodec.parseRaw(text))
    }

    suspend fun fetchManifest(file: String, id: String, appVersion: String): ManifestResult {
        if (!isSafeRelativePath(file)) return ManifestResult.Failed("$id: unsafe manifest path")
        val text = get(resolve(file), MAX_CATALOG_BYTES)?.toString(Charsets.UTF_8)
            ?: return ManifestResult.Failed("$id: manifest download failed")
        val manifest = try {
            json.decodeFromString(WidgetManifest.serializer(), text)
        } catch (_: Exception) {
            return ManifestResult.Failed("$id: manifest is not valid")
        }
        if (manifest.id != id) return ManifestResult.Failed("$id: manifest names '${manifest.id}'")
        (WidgetManifestValidator.validate(manifest) as? WidgetManifestValidator.Result.Invalid)?.let {
            return ManifestResult.Failed(it.reason)
        }
        return ManifestResult.Done(manifest)
    }

    /** Downloads the entry's JAR into [dest] once its sha256 matches the entry's plugin ref. */
    suspend fun downloadPlugin(entry: WidgetCatalogEntry, dest: File): PluginDownload {
        val ref = entry.plugin ?: return PluginDownload.Failed("${entry.name} is not a plugin")
        if (!isSafeRelativePath(entry.file)) return PluginDownload.Failed("${entry.name}: unsafe plugin path")
        val bytes = get(resolve(entry.file), MAX_PLUGIN_BYTES)
            ?: return PluginDownload.Failed("${entry.name}: plugin download failed")
        return withContext(Dispatchers.IO) {
            dest.parentFile?.mkdirs()
            val part = File(dest.path + ".part")
            part.writeBytes(bytes)
            if (sha256Hex(part) != ref.sha256) {
                part.delete()
                PluginDownload.Failed("${entry.name}: plugin sha256 mismatch")
            } else if (!part.renameTo(dest)) {
                part.delete()
                PluginDownload.Failed("${entry.name}: could not store the plugin")
            } else {
                PluginDownload.Done
            }
        }
    }

    private fun resolve(file: String): String = catalogUrl.substringBeforeLast('/') + "/" + file

    private suspend fun get(url: String, max: Int): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
                conn.inputStream.use { it.readCappedBytes(max) }
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        const val DEFAULT_CATALOG_URL = "https://catalog.example/widgets/main/catalog.json"
        const val TIMEOUT_MS = 10_000
        const val MAX_CATALOG_BYTES = 1_048_576
        const val MAX_PLUGIN_BYTES = 16_777_216
    }
}

/** The file's SHA-256 as lowercase hex. */
internal fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
