package app.zendanix.widget.external

import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.GeneralSecurityException
import java.util.Base64
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Verifies the publisher signature on an external widget entry. The entry is canonicalized with
 * "signature" removed, and the Ed25519 signature is checked against the entry publisher's key
 * (publisher.kid → trusted publisher key).
 */
object WidgetSignatureVerifier {

    /** Trusted catalog Ed25519 public keys (base64url), keyed by catalog kid. */
    val CATALOG_KEYS: Map<String, String> = mapOf(
        "catalog-1" to "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
    )

    /** Trusted publisher Ed25519 public keys (base64url), keyed by publisher kid. */
    val PUBLISHER_KEYS: Map<String, String> = mapOf(
        "ps-core-1" to "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
    )

    sealed interface Result {
        data class Verified(val publisherKid: String) : Result
        data class Rejected(val reason: String) : Result
    }

    /**
     * Canonicalizes the entry without its signature and verifies the signature against the
     * trusted publisher key. Decoding, canonicalization and verification failures are returned
     * as Rejected.
     */
    fun verifyEntry(
        entry: JsonObject,
        trustedKeys: Map<String, String> = PUBLISHER_KEYS,
    ): Result {
        val publisher = entry["publisher"] as? JsonObject
            ?: return Result.Rejected("entry has no publisher object")
        // Only a JSON string counts; a numeric kid such as 1 is rejected.
        val kid = (publisher["kid"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return Result.Rejected("entry publisher has no kid string")
        // JsonNull is itself a JsonPrimitive whose content is "null", so it is excluded here
        // rather than being decoded as a signature.
        val signitureBase64 = (entry["signature"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
            ?: return Result.Rejected("entry has no signature string")

        val pub64 = trustedKeys[kid] ?: return Result.Rejected("entry publisher '$kid' is not a trusted publisher key")
        // The signature cannot cover itself, so every other field, including publisher.kid, is
        // part of the signed bytes.
        val entryWithoutSignature = JsonObject(entry - "signature")
        return try {
            val publicKey = Base64.getUrlDecoder().decode(pub64)
            // verify returns nothing and throws GeneralSecurityException on mismatch, so reaching
            // the next line means the signature matched. The signature is standard base64, while
            // keys are base64url.
            Ed25519Verify(publicKey).verify(
                Base64.getDecoder().decode(signitureBase64),
                CanonicalJson.canonicalBytes(entryWithoutSignature),
            )
            Result.Verified(kid)
        } catch (e: CanonicalJson.CanonicalJsonException) {
            Result.Rejected("entry cannot be canonicalized: ${e.message}")
        } catch (_: IllegalArgumentException) {
            Result.Rejected("entry signature is not valid base64")
        } catch (_: GeneralSecurityException) {
            Result.Rejected("entry signature does not verify under publisher key '$kid'")
        }
    }
}
