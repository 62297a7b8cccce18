package app.zendanix.commercial

import android.net.Uri
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Browser sign-in using PKCE.
 *
 * Flow:
 *  1. Generate verifier + state (CSPRNG).
 *  2. Open `{backendBaseUrl}/auth/browser/start?challenge&state` ([startUrl]);
 *     only the challenge leaves the client, the verifier stays here.
 *  3. The callback deep link `zendanix://auth?...` is parsed into a
 *     [BrowserCallback] and [deliver]ed to the single-slot inbox.
 *  4. The state is validated with [matches] before the code is exchanged.
 */
object BrowserSignIn {
    const val SCHEME = "zendanix"
    const val HOST = "auth"

    /** The browser leg must complete within 15 minutes or the callback is ignored. */
    const val MAX_AGE_MS: Long = 15 * 60 * 1000L

    /**
     * A base64url encoding of 32 bytes without padding is 43 characters, so only codes shaped like
     * a newVerifier token pass.
     */
    private val CODE = Regex("^[A-Za-z0-9_-]{43}$")
    /**
     * newState's 16 bytes encode to 22 characters, which fits inside this 16 to 128 range.
     */
    private val STATE = Regex("^[A-Za-z0-9_-]{16,128}$")
    private val ERROR = Regex("^[a-z_]{1,32}$")

    /** High-entropy PKCE verifier (32 random bytes, base64url → 43 chars). */
    fun newVerifier(random: SecureRandom = SecureRandom()): String = randomToken(random, 32)

    /** Anti-replay/CSRF state nonce (16 random bytes). */
    fun newState(random: SecureRandom = SecureRandom()): String = randomToken(random, 16)

    /** challenge = base64url(sha256(verifier)), the S256 PKCE method. */
    fun challenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
        )

    /** The URL the browser leg opens (challenge only — the verifier stays home). */
    fun startUrl(backendBaseUrl: String, verifier: String, state: String): String =
        "${backendBaseUrl.trimEnd('/')}/auth/browser/start" +
            "?challenge=${challenge(verifier)}&state=$state"

    /**
     * Parse the callback deep link. Null for anything that is not a
     * well-shaped [SCHEME]://[HOST] callback with a valid state.
     * [param] looks up a query parameter by name.
     */
    fun parse(scheme: String?, host: String?, param: (String) -> String?): BrowserCallback? {
        if (scheme != SCHEME || host != HOST) return null
        val state = param("state")?.takeIf { STATE.matches(it) } ?: return null
        // An error callback needs no code. A present but malformed error rejects the whole
        // callback instead of falling through to the code check.
        param("error")?.let { error ->
            return if (ERROR.matches(error)) BrowserCallback.Error(error, state) else null
        }
        val code = param("code")?.takeIf { CODE.matches(it) } ?: return null
        return BrowserCallback.Code(code, state)
    }

    fun parse(uri: Uri?): BrowserCallback? =
        uri?.let { parse(it.scheme, it.host) { name -> it.getQueryParameter(name) } }

    /** State + freshness check (constant-time state comparison). */
    fun matches(pending: PendingBrowserSignIn?, callback: BrowserCallback, nowMs: Long): Boolean {
        if (pending == null) return false
        val age = nowMs - pending.startedAtMs
        // A negative age, where the start time is after nowMs, is rejected along with anything
        // older than MAX_AGE_MS.
        if (age !in 0..MAX_AGE_MS) return false
        // isEqual returns false when the lengths differ.
        return MessageDigest.isEqual(
            pending.state.toByteArray(Charsets.US_ASCII),
            callback.state.toByteArray(Charsets.US_ASCII),
        )
    }

    // --- single-slot inbox: deliver stores a callback, take consumes it ---

    private val _inbox = MutableStateFlow<BrowserCallback?>(null)
    val inbox: StateFlow<BrowserCallback?> = _inbox

    fun deliver(callback: BrowserCallback) {
        // A newer callback overwrites one that has not been taken yet.
        _inbox.value = callback
    }

    /** Read-and-clear, so a callback is consumed exactly once. */
    fun take(): BrowserCallback? {
        while (true) {
            val current = _inbox.value ?: return null
            // If the value changed between the read and the swap, the loop retries, so only one
            // caller gets a given callback.
            if (_inbox.compareAndSet(current, null)) return current
        }
    }

    private fun randomToken(random: SecureRandom, bytes: Int): String {
        val buffer = ByteArray(bytes)
        random.nextBytes(buffer)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer)
    }
}
