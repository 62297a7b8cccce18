/*
 * Runs LicenseGate over real session and entitlement stores, each backed by its own InMemoryVault.
 * Its backend URL points at a local port nothing listens on. The stored helper resets the stores,
 * saves a session, records a token signed with this test's key, and evaluates the gate. The tests
 * check the resulting GateState, the Google sign-in path with no account, the refusal of checkout
 * when signed out, and how HTTP statuses turn into ApiError types.
 */
package app.zendanix.commercial

import com.google.crypto.tink.subtle.Ed25519Sign
import java.net.ServerSocket
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The gate over real stores (in-memory vault) and a BackendApi pointed at a closed port on
 * 127.0.0.1, so every server call fails as Network. Tokens are signed by this test's own key,
 * handed to the gate as `keys`.
 */
@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pair = Ed25519Sign.KeyPair.newKeyPair()
    /**
     * In epoch seconds, the unit used for token exp and trialExp.
     */
    private val now = System.currentTimeMillis() / 1000
    private val sessions = SessionStore(app, InMemoryVault())
    private val entitlements = EntitlementStore(app, InMemoryVault())
    /**
     * The socket is bound to a free port and closed at once, leaving a port number with no
     * listener.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    private fun gate(keys: Map<String, ByteArray> = mapOf("test-kid" to pair.publicKey)) = LicenseGate(
        sessionStore = sessions,
        entitlementStore = entitlements,
        backendApi = BackendApi("http://127.0.0.1:$closedPort/"),
        signIn = GoogleSignInController(),
        deviceIdSource = DeviceInstallIdSource(app),
        onAccountIdentity = { fail("no identity without an account") },
        onGrantFlags = {},
        keys = keys,
    )

    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    private fun token(typ: String, exp: Long, trialExp: Long? = null): String {
        val head = b64("""{"kid":"test-kid","alg":"EdDSA","typ":"psh+entitlement"}""")
        val trial = trialExp?.let { ""","trialExp":$it""" } ?: ""
        val body = b64("""{"v":1,"schema":1,"prod":"ZENDANIX_LIFETIME","typ":"$typ","exp":$exp,"rev":0$trial}""")
        val sig = Ed25519Sign(pair.privateKey).sign("$head.$body".toByteArray())
        return "$head.$body.${Base64.getUrlEncoder().withoutPadding().encodeToString(sig)}"
    }

    private fun stored(token: String?, keys: Map<String, ByteArray> = mapOf("test-kid" to pair.publicKey)) = runBlocking {
        entitlements.clear()
        sessions.save(StoredSession("user-1", "access", "refresh"))
        // The token is recorded with empty claims, so the state comes from the gate's own reading
        // of the token.
        token?.let { entitlements.record(it, EntitlementClaims()) }
        gate(keys).evaluate(now)
    }

    @Test
    fun storedTokenMapsToEachGateState() {
        // A trial token gives TrialActive carrying its trialExp, not its exp.
        assertEquals(GateState.TrialActive(now + 86_400), stored(token("trial", now + 3_600, now + 86_400)))
        assertEquals(GateState.Entitled, stored(token("lifetime", now + 3_600)))
        assertEquals(GateState.TrialExpired, stored(token("trial", now + 3_600, now - 3_600)))
        // An expired lifetime token gives OfflineStale carrying its exp, one hour back.
        assertEquals(GateState.OfflineStale(now - 3_600), stored(token("lifetime", now - 3_600)))
        // The built-in keys don't know the test's key: the same token does not pass the gate.
        assertEquals(GateState.OfflineStale(now + 3_600), stored(token("lifetime", now + 3_600), TrustedEntitlementKeys.KEYS))
        runBlocking { sessions.clear() }
        // Without a session, the gate reports SignedOut before looking at entitlements.
        assertEquals(GateState.SignedOut, runBlocking { gate().evaluate(now) })
    }

    @Test
    fun googleSignInWithNoAccountFailsAndGateStaysClosed() = runBlocking {
        sessions.clear()
        // The cast throws if no error or a different error type comes back, so it also fails the
        // test.
        val error = runCatching { gate().signIn(app) }.exceptionOrNull() as ApiError.Invalid
        assertEquals("GOOGLE_SIGN_IN_FAILED", error.code)
        assertNull(sessions.load())
        assertEquals(GateState.SignedOut, gate().evaluate(now))
        // With no session, checkout is refused before any request.
        assertEquals("SIGNED_OUT", (runCatching { gate().startCheckout() }.exceptionOrNull() as ApiError.Invalid).code)
    }

    @Test
    fun statusesMapToTypedErrors() {
        val envelope = """{"error":{"code":"DEVICE_LIMIT","message":"too many","request_id":"r1"}}"""
        // A 429 is RateLimited whatever the body holds.
        assertTrue(ApiErrors.forStatus(429, "") is ApiError.RateLimited)
        assertEquals("r1", (ApiErrors.forStatus(503, envelope.replace("DEVICE_LIMIT", "DOWN")) as ApiError.Server).requestId)
        assertEquals("DEVICE_LIMIT", (ApiErrors.forStatus(409, envelope) as ApiError.Locked).code)
        // A body that is not JSON still gives an Invalid error that keeps the HTTP status.
        assertEquals(401, (ApiErrors.forStatus(401, "not json") as ApiError.Invalid).status)
    }
}
