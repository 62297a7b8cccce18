package app.zendanix.commercial

import android.content.Context
import android.os.Build
import app.zendanix.BuildConfig
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Decides the [GateState]: the stored entitlement token is verified offline with
 * [EntitlementVerifier] against [keys]; when it doesn't verify, the server is asked for a fresh one.
 * Sign-in (Google or browser) stores a backend session; sign-out revokes and clears it.
 */
internal class LicenseGate(
    private val sessionStore: SessionStore,
    private val entitlementStore: EntitlementStore,
    private val backendApi: BackendApi,
    private val signIn: GoogleSignInController,
    private val deviceIdSource: InstallationIdentitySource,
    private val onAccountIdentity: (idToken: String) -> Unit,
    private val onGrantFlags: (AccountProfile) -> Unit,
    private val keys: Map<String, ByteArray> = TrustedEntitlementKeys.KEYS,
) {
    /** Whether this build names a backend and a Google client. */
    val isConfigured: Boolean =
        BuildConfig.BACKEND_BASE_URL.toHttpUrlOrNull() != null && BuildConfig.GOOGLE_CLIENT_ID.isNotBlank()

    suspend fun evaluate(nowSeconds: Long): GateState {
        if (!isConfigured) return GateState.Unconfigured
        sessionStore.load() ?: return GateState.SignedOut
        val stored = entitlementStore.load()
        val local = stored?.let { EntitlementVerifier.verify(it.token, nowSeconds, it.maxSeenRev, keys) }
        if (local is VerificationResult.Verified) return stateFor(local.claims)
        return try {
            refreshFromServer()
        } catch (e: ApiError) {
            // Network, rate limit or server trouble: the licence can't be confirmed now.
            if (e !is ApiError.Network && e !is ApiError.RateLimited && e !is ApiError.Server) throw e
            val reason = (local as? VerificationResult.Rejected)?.reason
            if (reason == VerificationResult.Reason.TRIAL_EXPIRED) GateState.TrialExpired
            else GateState.OfflineStale(stored?.let { EntitlementVerifier.unsafeExpiry(it.token) } ?: 0L)
        }
    }

    /** Fetches the current entitlement, verifies and records it, and maps it to a state. */
    suspend fun refreshFromServer(): GateState {
        sessionStore.load() ?: return GateState.SignedOut
        val current = try {
            authorized { backendApi.currentEntitlement(it) }
        } catch (e: ApiError.Locked) {
            return GateState.Locked
        } catch (e: ApiError.Invalid) {
            if (e.code == SIGNED_OUT) return GateState.SignedOut
            throw e
        }
        val token = current.entitlement
        return when (val result = EntitlementVerifier.verify(token, nowSeconds(), entitlementStore.maxSeenRev(), keys)) {
            is VerificationResult.Verified -> {
                entitlementStore.record(token, result.claims)
                stateFor(result.claims)
            }
            is VerificationResult.Rejected -> when (result.reason) {
                VerificationResult.Reason.TRIAL_EXPIRED -> GateState.TrialExpired
                VerificationResult.Reason.REVOKED -> GateState.Locked
                else -> throw ApiError.Server("ENTITLEMENT_${result.reason}", "Entitlement token rejected.", null)
            }
        }
    }

    suspend fun signIn(activityContext: Context): GateState {
        if (!isConfigured) return GateState.Unconfigured
        val credential = when (val result = signIn.signIn(activityContext)) {
            is GoogleSignInResult.IdToken -> result
            GoogleSignInResult.Cancelled -> return evaluate(nowSeconds())
            is GoogleSignInResult.Failed -> throw ApiError.Invalid("GOOGLE_SIGN_IN_FAILED", result.message)
        }
        val pair = backendApi.googleExchange(credential.idToken, credential.rawNonce, device())
        sessionStore.save(StoredSession(pair.userId, pair.accessToken, pair.refreshToken))
        onAccountIdentity(credential.idToken)
        return refreshFromServer()
    }

    suspend fun completeBrowserSignIn(code: String, verifier: String): GateState {
        if (!isConfigured) return GateState.Unconfigured
        val pair = backendApi.browserExchange(code, verifier, device())
        sessionStore.save(StoredSession(pair.userId, pair.accessToken, pair.refreshToken))
        if (pair.email != null || pair.displayName != null) onGrantFlags(AccountProfile(pair.email, pair.displayName))
        return refreshFromServer()
    }

    /** Revokes the session on the server (best effort), then forgets it and the entitlement. */
    suspend fun signOut() {
        val session = sessionStore.load()
        if (session != null) runCatching { backendApi.logout(session.refreshToken) }
        sessionStore.clear()
        entitlementStore.clear()
    }

    /** Creates a checkout and returns its page URL, which must be a payment page [CheckoutUrl] accepts. */
    suspend fun startCheckout(): String {
        val key = UUID.randomUUID().toString()
        val url = authorized { backendApi.createCheckout(it, key) }.checkoutUrl
        if (!CheckoutUrl.isSafe(url, BuildConfig.WEBSITE_URL)) {
            throw ApiError.Server("UNSAFE_CHECKOUT_URL", "Checkout URL is not a known payment page.", null)
        }
        return url
    }

    /**
     * Runs [call] with the stored access token; on HTTP 401 rotates the tokens once and retries.
     * A refused refresh ends the session ([SIGNED_OUT]).
     */
    private suspend fun <T> authorized(call: suspend (accessToken: String) -> T): T {
        val session = sessionStore.load() ?: throw ApiError.Invalid(SIGNED_OUT)
        return try {
            call(session.accessToken)
        } catch (e: ApiError.Invalid) {
            if (e.status != 401) throw e
            val pair = try {
                backendApi.refresh(session.refreshToken)
            } catch (r: ApiError.Invalid) {
                sessionStore.clear()
                entitlementStore.clear()
                throw ApiError.Invalid(SIGNED_OUT)
            }
            sessionStore.save(StoredSession(pair.userId, pair.accessToken, pair.refreshToken))
            call(pair.accessToken)
        }
    }

    private fun stateFor(claims: EntitlementClaims): GateState =
        if (claims.typ == "trial") GateState.TrialActive(claims.trialExp ?: 0L) else GateState.Entitled

    private suspend fun device() = DeviceInfo(
        installId = deviceIdSource.installId(),
        name = "${Build.MANUFACTURER} ${Build.MODEL}",
        model = Build.MODEL,
        androidApi = Build.VERSION.SDK_INT,
        appVersion = BuildConfig.VERSION_NAME,
    )

    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    private companion object {
        const val SIGNED_OUT = "SIGNED_OUT"
    }
}
