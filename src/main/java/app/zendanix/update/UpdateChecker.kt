package app.zendanix.update

import app.zendanix.update.UpdateManager.UpdateState
import app.zendanix.widget.external.readCappedBytes

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the signed release manifest envelope with a plain GET, an explicit
 * timeout and a capped body read.
 *
 * [fetch] never throws — every failure becomes a [ManifestFetch.Failed] with
 * a render-ready reason.
 */
class UpdateChecker(
    private val baseUrl: String = "https://releases.example",
    /** keyId → base64url Ed25519 key the fetched manifest must verify under. */
    val trustedKeys: Map<String, String> = TrustedReleaseKeys.MANIFEST_KEYS,
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build(),
) {
    sealed interface ManifestFetch {
        /**
         * The endpoint has no published release yet: a normal state, not a
         * failure.
         */
        data object NoRelease : ManifestFetch

        /**
         * The signature here has not been checked against the manifest yet.
         */
        data class Done(val manifest: JsonObject, val signatureB64: String) : ManifestFetch

        /** Network, parse, or shape failure — [reason] is render-ready. */
        data class Failed(val reason: String) : ManifestFetch
    }

    /**
     * Fetches and parses the envelope. This only extracts the manifest object
     * and the signature string out of the `{ manifest, signature }` envelope;
     * it does not verify the signature.
     */
    suspend fun fetch(): ManifestFetch =
        withContext(Dispatchers.IO) {
            val url = baseUrl.trimEnd('/') + MANIFEST_PATH
            val request = Request.Builder().url(url).get().build()
            try {
                client.newCall(request).execute().use { response ->
                    when {
                        // Check 404 before isSuccessful, because a 404 is also unsuccessful and
                        // would otherwise be reported as Failed instead of NoRelease.
                        response.code == HTTP_NOT_FOUND -> ManifestFetch.NoRelease
                        !response.isSuccessful ->
                            ManifestFetch.Failed("HTTP ${response.code} for $url")
                        else -> {
                            // A null from readCappedBytes and a missing body both become this cap
                            // failure, so the body is never parsed partially.
                            val body =
                                response.body?.byteStream()?.readCappedBytes(MAX_RESPONSE_BYTES)
                                    ?: return@use ManifestFetch.Failed(
                                        "manifest response exceeds the $MAX_RESPONSE_BYTES-byte cap",
                                    )
                            parseEnvelope(body.toString(Charsets.UTF_8))
                        }
                    }
                }
            } catch (e: Exception) {
                // The reason starts with the exception's class name, so timeouts and connection
                // errors stay distinguishable.
                ManifestFetch.Failed(
                    e::class.java.simpleName + ": " + (e.message ?: "no detail"),
                )
            }
        }

    private fun parseEnvelope(text: String): ManifestFetch {
        return try {
            // A valid JSON top level that is not an object throws here and is reported as not
            // valid JSON.
            val envelope = Json.parseToJsonElement(text).jsonObject
            // A manifest that is present but not an object is reported the same as a missing one.
            val manifest = envelope["manifest"] as? JsonObject
            // Only a JSON string counts; a number, boolean or JSON null signature is treated as
            // missing.
            val signature = (envelope["signature"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            when {
                manifest == null ->
                    ManifestFetch.Failed("manifest envelope has no manifest object")
                signature == null ->
                    ManifestFetch.Failed("manifest envelope has no signature string")
                else -> ManifestFetch.Done(manifest, signature)
            }
        } catch (e: Exception) {
            ManifestFetch.Failed("manifest envelope is not valid JSON: ${e.message ?: "no detail"}")
        }
    }

    companion object {
        const val MANIFEST_PATH = "/releases/manifest"
        const val HTTP_NOT_FOUND = 404
        const val TIMEOUT_SECONDS = 10L
        /**
         * 256 * 1024 = 262144 bytes.
         */
        const val MAX_RESPONSE_BYTES = 256 * 1024

        /** The floor never goes down: it is the larger of the stored and the newly seen value. */
        fun nextFloor(persisted: Int, seen: Int): Int = maxOf(persisted, seen)

        /**
         * Compares a manifest against what is installed:
         *
         * - equal version_code → [UpToDate].
         * - installed version_code is ahead → also [UpToDate], flagged
         *   [UpToDate.newerInstalled].
         * - installed version_code is below [floor] → [Blocked], with the
         *   manifest attached as the offered release.
         * - otherwise → [Available], carrying the APK size as the free-space
         *   preflight.
         */
        fun decide(
            current: Long,
            manifest: ReleaseManifest,
            floor: Int,
        ): UpdateState {
            // Order matters: the floor is consulted only when the installed version is behind the
            // manifest. For example, installed 40, manifest 45, floor 42 gives Blocked(42), while
            // installed 50 stays UpToDate whatever the floor.
            return when {
                current == manifest.versionCode.toLong() -> UpdateState.UpToDate()
                manifest.versionCode < current -> UpdateState.UpToDate(newerInstalled = true)
                current < floor -> UpdateState.Blocked(floor).apply { offered = manifest }
                else -> UpdateState.Available(manifest, sizeBytes = manifest.apkSizeBytes)
            }
        }
    }
}
