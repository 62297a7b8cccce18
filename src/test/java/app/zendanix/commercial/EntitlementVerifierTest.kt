/*
 * Checks EntitlementVerifier against compact tokens made of three base64url parts (header, claims
 * and Ed25519 signature) joined by dots. The token and claims helpers build these from a key pair
 * made per test instance. Each case changes one input, such as signer, key id, expiry, revision or
 * trial claim, and asserts the reason the verifier gives.
 */
package app.zendanix.commercial

import com.google.crypto.tink.subtle.Ed25519Sign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

/** Tokens signed by a key this test makes and hands in as `keys`; the built-in key is never used. */
class EntitlementVerifierTest {
    private val pair = Ed25519Sign.KeyPair.newKeyPair()
    private val keys = mapOf("test-kid" to pair.publicKey)
    /**
     * A fixed current time in epoch seconds, handed to every verify call so expiry results do not
     * depend on the clock.
     */
    private val now = 1_800_000_000L

    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    private fun token(claims: String, kid: String = "test-kid", signer: Ed25519Sign.KeyPair = pair): String {
        // The signature covers the ASCII bytes of the encoded header and body joined by a dot, so
        // changing any one part invalidates it.
        val head = b64("""{"kid":"$kid","alg":"EdDSA","typ":"psh+entitlement"}""")
        val body = b64(claims)
        val sig = Ed25519Sign(signer.privateKey).sign("$head.$body".toByteArray())
        return "$head.$body.${Base64.getUrlEncoder().withoutPadding().encodeToString(sig)}"
    }

    /**
     * extra is placed just before the closing brace, so it must start with a comma, as the
     * trialExp case does.
     */
    private fun claims(typ: String = "lifetime", exp: Long = now + 3600, rev: Long = 0, extra: String = "") =
        """{"v":1,"schema":1,"prod":"ZENDANIX_LIFETIME","typ":"$typ","exp":$exp,"rev":$rev$extra}"""

    private fun reason(r: VerificationResult) = (r as VerificationResult.Rejected).reason

    @Test
    fun acceptsOwnKeyAndRefusesUnknownKeyOrForgedSignature() {
        val ok = EntitlementVerifier.verify(token(claims()), now, 0, keys)
        assertEquals("ZENDANIX_LIFETIME", (ok as VerificationResult.Verified).claims.prod)
        // With no keys argument, the verifier uses its built-in set, which does not hold test-kid.
        assertEquals(VerificationResult.Reason.UNKNOWN_KEY, reason(EntitlementVerifier.verify(token(claims()), now, 0)))
        val other = Ed25519Sign.KeyPair.newKeyPair()
        assertEquals(VerificationResult.Reason.BAD_SIGNATURE,
            reason(EntitlementVerifier.verify(token(claims(), signer = other), now, 0, keys)))
        // Two dot-separated parts instead of three are reported as MALFORMED before any signature
        // check.
        assertEquals(VerificationResult.Reason.MALFORMED, reason(EntitlementVerifier.verify("a.b", now, 0, keys)))
    }

    @Test
    fun expiryRollbackRevocationAndTrialRules() {
        fun r(c: String, maxRev: Long = 0) = reason(EntitlementVerifier.verify(token(c), now, maxRev, keys))
        // An exp 61 s past fails but 59 s past passes, so the tolerance lies between the two.
        assertEquals(VerificationResult.Reason.EXPIRED, r(claims(exp = now - 61)))
        assertTrue(EntitlementVerifier.verify(token(claims(exp = now - 59)), now, 0, keys) is VerificationResult.Verified)
        // A token rev lower than the highest rev seen (maxRev 2) counts as a rollback; the next
        // line shows that rev 1 against maxRev 0 gives REVOKED.
        assertEquals(VerificationResult.Reason.REV_ROLLBACK, r(claims(rev = 1), maxRev = 2))
        assertEquals(VerificationResult.Reason.REVOKED, r(claims(rev = 1)))
        assertEquals(VerificationResult.Reason.TRIAL_CLAIM_MISSING, r(claims(typ = "trial")))
        assertEquals(VerificationResult.Reason.TRIAL_EXPIRED, r(claims(typ = "trial", extra = ""","trialExp":${now - 100}""")))
    }
}
