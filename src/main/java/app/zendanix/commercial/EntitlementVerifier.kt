package app.zendanix.commercial

import app.zendanix.commercial.VerificationResult.Reason.BAD_HEADER
import app.zendanix.commercial.VerificationResult.Reason.BAD_SIGNATURE
import app.zendanix.commercial.VerificationResult.Reason.EXPIRED
import app.zendanix.commercial.VerificationResult.Reason.MALFORMED
import app.zendanix.commercial.VerificationResult.Reason.REVOKED
import app.zendanix.commercial.VerificationResult.Reason.REV_ROLLBACK
import app.zendanix.commercial.VerificationResult.Reason.TRIAL_CLAIM_MISSING
import app.zendanix.commercial.VerificationResult.Reason.TRIAL_EXPIRED
import app.zendanix.commercial.VerificationResult.Reason.UNKNOWN_KEY
import app.zendanix.commercial.VerificationResult.Reason.UNSUPPORTED_SCHEMA
import app.zendanix.commercial.VerificationResult.Reason.WRONG_PRODUCT
import com.google.crypto.tink.subtle.Ed25519Verify
import kotlinx.serialization.json.Json
import java.security.GeneralSecurityException
import java.util.Base64

/**
 * Pure and synchronous: no Android, no I/O, no clock reads of its own; `nowSeconds` is injected.
 *
 * Pipeline, each step failing closed to [VerificationResult.Rejected]:
 *  1. split exactly three segments and decode the signature segment;
 *  2. decode header and look up `kid` in [keys] (unknown = future key = `UNKNOWN_KEY`);
 *  3. check `alg == "EdDSA"`, `typ == "psh+entitlement"` (pins the algorithm so an
 *     attacker cannot swap in `none`/`HS256`);
 *  4. verify the Ed25519 signature over the signing input;
 *  5. decode claims, check `v == 1`, `schema == 1`, then the product;
 *  6. anti-rollback: `rev >= maxSeenRev` (strictly-less = `REV_ROLLBACK`);
 *  7. revocation: `rev == 0` (a banned `rev > 0` = `REVOKED`);
 *  8. expiry: trial tokens MUST carry `trial_exp` and must not be past it; every token must not be
 *     past `exp`. Both accept a [CLOCK_SKEW_SECONDS] grace.
 */
object EntitlementVerifier {

    /** Skew allowance on expiry checks. */
    const val CLOCK_SKEW_SECONDS: Long = 60

    const val EXPECTED_TYP = "psh+entitlement"
    const val EXPECTED_ALG = "EdDSA"
    const val EXPECTED_PRODUCT = "ZENDANIX_LIFETIME"
    const val EXPECTED_ISSUER = "zendanix-backend"

    private val json = Json { ignoreUnknownKeys = true }

    fun verify(
        token: String,
        nowSeconds: Long,
        maxSeenRev: Long,
        keys: Map<String, ByteArray> = TrustedEntitlementKeys.KEYS,
    ): VerificationResult {
        // 1. Strict three-segment shape.
        val parts = token.split('.')
        if (parts.size != 3) return rejected(MALFORMED)
        val (headerB64, claimsB64, sigB64) = parts
        val signature = decodeB64Url(sigB64) ?: return rejected(MALFORMED)

        // 2. Header: decode. Anything we cannot parse is MALFORMED.
        val header = decodeJson<JwsHeader>(headerB64) ?: return rejected(MALFORMED)
        // Key id must be one we trust; an unknown kid is an absent/future key.
        val publicKey = header.kid?.let { keys[it] } ?: return rejected(UNKNOWN_KEY)
        // 3. Algorithm + type pins. A wrong alg is BAD_HEADER; we never try another algorithm.
        if (header.alg != EXPECTED_ALG || header.typ != EXPECTED_TYP) return rejected(BAD_HEADER)

        // 4. Signature over `headerB64 "." claimsB64`, exactly as the backend signed it.
        val signingInput = "$headerB64.$claimsB64".toByteArray(Charsets.US_ASCII)
        try {
            Ed25519Verify(publicKey).verify(signature, signingInput)
        } catch (e: GeneralSecurityException) {
            return rejected(BAD_SIGNATURE)
        } catch (e: IllegalArgumentException) {
            // Tink rejects malformed key/signature lengths with IllegalArgument rather than a
            // checked exception; both mean "not a valid signature" to us.
            return rejected(BAD_SIGNATURE)
        }

        // 5. Signature is good, so the claims are trusted to be ours. Parse them.
        val claims = decodeJson<EntitlementClaims>(claimsB64) ?: return rejected(MALFORMED)
        if (claims.v != 1 || claims.schema != 1) {
            return rejected(UNSUPPORTED_SCHEMA)
        }
        if (claims.prod != EXPECTED_PRODUCT) return rejected(WRONG_PRODUCT)

        // 6. Anti-rollback: never accept anything below the highest rev we have ever seen.
        if (claims.rev < maxSeenRev) return rejected(REV_ROLLBACK)

        // 7. Revocation. A revoked entitlement reissues with rev > 0; only rev == 0 is honoured.
        if (claims.rev > 0L) return rejected(REVOKED)

        // 8. Expiry. The signed body itself must not be expired: trial tokens MUST carry `trial_exp`
        // (absent = TRIAL_CLAIM_MISSING, never a silent fallback); every token must not be past `exp`.
        val skew = CLOCK_SKEW_SECONDS
        if (claims.typ == "trial") {
            val trialExp = claims.trialExp ?: return rejected(TRIAL_CLAIM_MISSING)
            if (nowSeconds >= trialExp + skew) return rejected(TRIAL_EXPIRED)
        }
        if (nowSeconds >= claims.exp + skew) return rejected(EXPIRED)

        return VerificationResult.Verified(claims)
    }

    /**
     * Read the `exp` claim WITHOUT any signature/expiry/revocation check. Returns null for anything
     * whose second segment is missing or does not parse.
     */
    fun unsafeExpiry(token: String): Long? {
        val claimsB64 = token.split('.').getOrNull(1) ?: return null
        val claims = decodeJson<EntitlementClaims>(claimsB64) ?: return null
        return claims.exp
    }

    private inline fun <reified T> decodeJson(segmentB64: String): T? = try {
        val bytes = decodeB64Url(segmentB64) ?: return null
        json.decodeFromString<T>(String(bytes, Charsets.UTF_8))
    } catch (e: Exception) {
        null
    }

    private fun decodeB64Url(segment: String): ByteArray? = try {
        // JOSE uses unpadded base64url; Java's URL decoder accepts both padded and unpadded input.
        Base64.getUrlDecoder().decode(segment)
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun rejected(reason: VerificationResult.Reason): VerificationResult =
        VerificationResult.Rejected(reason)
}
