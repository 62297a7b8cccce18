package app.zendanix.update

import app.zendanix.widget.external.CanonicalJson

import com.google.crypto.tink.subtle.Ed25519Verify

import java.security.GeneralSecurityException
import java.util.Base64

import kotlin.text.Regex

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Verifies a signed [ReleaseManifest].
 *
 * Trust flow:
 *  1. **reject up front** when `schemaVersion` is not a version this build acts on
 *     (an unknown contract is unverifiable);
 *  2. resolve `keyId` against the pinned [TrustedReleaseKeys] set (strict: no
 *     fall-through to "some trusted key" — an untrusted signer is rejected);
 *  3. Ed25519-verify the **canonical** manifest bytes under that key, so key order
 *     and whitespace in transit do not change what is checked.
 *
 * Only a fully verified manifest is handed back; there is no partial-trust path. On
 * success the parsed object and signature are carried into [ReleaseManifest]
 * together with the extracted fields.
 */
object ManifestVerifier {

    /** The `schemaVersion` this build understands; any other integer is rejected. */
    const val SUPPORTED_SCHEMA_VERSION: Int = 1

    /**
     * Compiled once and shared by both hash checks; lowercase hex only.
     */
    private val hex64 = Regex("[0-9a-f]{64}")

    sealed interface Result {
        /** The manifest verified under a trusted key and all required fields parsed. */
        data class Verified(val manifest: ReleaseManifest) : Result

        /** Failed closed, with a human-readable reason. */
        data class Rejected(val reason: String) : Result
    }

    /**
     * @param manifest a parsed signed-manifest JSON object.
     * @param signatureB64 the detached standard-base64 signature.
     * @param trustedKeys keyId → base64url Ed25519 public key. Defaults to
     *   [TrustedReleaseKeys.MANIFEST_KEYS].
     */
    fun verify(
        manifest: JsonObject,
        signatureB64: String,
        trustedKeys: Map<String, String> = TrustedReleaseKeys.MANIFEST_KEYS,
    ): Result {
        // 1. schemaVersion gate — before any signature work.
        val schemaVersion = manifest.intField("schemaVersion")
            ?: return Result.Rejected("manifest schemaVersion is missing or not an integer")
        // Checked before the key lookup, so an unsupported schema is reported even when the keyId
        // is untrusted.
        if (schemaVersion != SUPPORTED_SCHEMA_VERSION) {
            return Result.Rejected(
                "manifest schemaVersion $schemaVersion is not supported " +
                    "(this build acts on $SUPPORTED_SCHEMA_VERSION only)",
            )
        }

        // 2. keyId → trusted public key (strict).
        val keyId = manifest.stringField("keyId")
            ?: return Result.Rejected("manifest keyId is missing or not a string")
        val publicKeyB64 = trustedKeys[keyId]
            ?: return Result.Rejected("manifest keyId '$keyId' is not a trusted release-signing key")

        // Required fields, parsed before the signature check.
        val versionName = manifest.stringField("versionName")
            ?: return Result.Rejected("manifest versionName is missing or not a string")
        val versionCode = manifest.intField("versionCode")
            ?: return Result.Rejected("manifest versionCode is missing or not an integer")
        val minSupportedVersionCode = manifest.intField("minSupportedVersionCode")
            ?: return Result.Rejected("manifest minSupportedVersionCode is missing or not an integer")
        val mandatory = manifest.booleanField("mandatory")
            ?: return Result.Rejected("manifest mandatory is missing or not a boolean")
        val releasedAt = manifest.stringField("releasedAt")
            ?: return Result.Rejected("manifest releasedAt is missing or not a string")
        val notes = manifest.stringField("notes")
            ?: return Result.Rejected("manifest notes is missing or not a string")

        val apk = manifest["apk"] as? JsonObject
            ?: return Result.Rejected("manifest apk is missing or not an object")
        val apkSha256 = apk.stringField("sha256")
            ?: return Result.Rejected("apk.sha256 is missing or not a string")
        // matches() needs the whole string, so exactly 64 characters of 0-9a-f are required;
        // uppercase hex or a 63-character value is rejected.
        if (!hex64.matches(apkSha256)) {
            return Result.Rejected("apk.sha256 must be 64 lowercase hex characters")
        }
        val certificateSha256 = apk.stringField("certificateSha256")
            ?: return Result.Rejected("apk.certificateSha256 is missing or not a string")
        if (!hex64.matches(certificateSha256)) {
            return Result.Rejected("apk.certificateSha256 must be 64 lowercase hex characters")
        }
        // Read as an Int, so a size above 2147483647 bytes fails here.
        val apkSizeBytes = apk.intField("sizeBytes")
            ?: return Result.Rejected("apk.sizeBytes is missing or not an integer")
        val downloadUrl = apk.stringField("downloadUrl")
            ?: return Result.Rejected("apk.downloadUrl is missing or not a string")
        if (!downloadUrl.startsWith("https://")) {
            return Result.Rejected("apk.downloadUrl must be an https URL")
        }
        // releaseId may be a string or an integer primitive; its text is kept as is.
        val releaseIdElement = apk["releaseId"] as? JsonPrimitive
            ?: return Result.Rejected("apk.releaseId is missing or not a primitive")
        val releaseId: String = when {
            releaseIdElement.isString -> releaseIdElement.content
            // Reject JSON `null` outright: `JsonNull` IS a `JsonPrimitive`, and falling
            // through to `content` would coerce it to the bare string "null".
            releaseIdElement is JsonNull -> return Result.Rejected("apk.releaseId is null")
            // The regex takes only plain integer text, so 1.5 or 1e3 is rejected. The text is kept
            // unconverted, so values beyond the Int range pass here, unlike intField.
            integerText(releaseIdElement.content) != null -> releaseIdElement.content
            else -> return Result.Rejected("apk.releaseId must be an integer or a string")
        }

        // 3. signature over the canonical bytes.
        try {
            // Trusted keys are base64url and signatures standard base64; a decode failure in
            // either lands in the IllegalArgumentException branch.
            val publicKey = Base64.getUrlDecoder().decode(publicKeyB64)
            val signature = Base64.getDecoder().decode(signatureB64)
            // Ed25519Verify reports a mismatch by throwing GeneralSecurityException, so falling
            // through this line means the signature holds over the canonical bytes of the whole
            // object, unknown keys included.
            Ed25519Verify(publicKey).verify(signature, CanonicalJson.canonicalBytes(manifest))
        } catch (error: CanonicalJson.CanonicalJsonException) {
            return Result.Rejected("manifest cannot be canonicalized: ${error.message}")
        } catch (error: IllegalArgumentException) {
            return Result.Rejected("manifest signature is not valid base64")
        } catch (error: GeneralSecurityException) {
            return Result.Rejected("manifest signature does not verify under key '$keyId'")
        }

        // Reached only when every field parsed and the verify call above returned without
        // throwing.
        return Result.Verified(
            ReleaseManifest(
                raw = manifest,
                signatureB64 = signatureB64,
                keyId = keyId,
                versionName = versionName,
                versionCode = versionCode,
                minSupportedVersionCode = minSupportedVersionCode,
                mandatory = mandatory,
                releasedAt = releasedAt,
                notes = notes,
                apkSha256 = apkSha256,
                apkCertificateSha256 = certificateSha256,
                apkSizeBytes = apkSizeBytes.toLong(),
                apkDownloadUrl = downloadUrl,
                apkReleaseId = releaseId,
            ),
        )
    }

    private fun JsonObject.stringField(name: String): String? =
        (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Quoted numbers and null are refused. The text must match -?[0-9]+ and fit an Int, so 3.0,
     * 1e2 and 2147483648 all give null.
     */
    private fun JsonObject.intField(name: String): Int? =
        (get(name) as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }
            ?.let { primitive ->
                integerText(primitive.content)?.toIntOrNull()
            }

    private fun integerText(content: String): String? =
        content.takeIf { it.matches(Regex("-?[0-9]+")) }

    /**
     * Only an unquoted true or false counts. The string "true" is excluded by isString, and null's
     * content "null" falls to the else branch.
     */
    private fun JsonObject.booleanField(name: String): Boolean? =
        (get(name) as? JsonPrimitive)?.takeIf { !it.isString }?.content?.let {
            when (it) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }
}
