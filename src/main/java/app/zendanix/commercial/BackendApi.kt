/*
 * Wraps a set of backend HTTP endpoints in suspend functions that each encode a JSON request, run
 * it off the main thread and decode the reply into a typed result. Every public call goes through
 * post or get into requestFor, which resolves the path against the base URL and attaches body and
 * headers. The request then goes to execute, which performs the call. Non-2xx statuses, bodies
 * that fail to decode and I/O failures are all thrown as errors rather than returned. The Json
 * instance, HTTP client and base URL are set at construction and shared by every call.
 */
package app.zendanix.commercial

import app.zendanix.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the hosted auth, entitlement and checkout endpoints.
 */
class BackendApi(
    baseUrl: String = BuildConfig.BACKEND_BASE_URL,
    client: OkHttpClient? = null,
) {
    /**
     * Unknown keys in responses are skipped instead of failing decode, and properties still at
     * their default values are left out of encoded request bodies.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /**
     * An injected client is used as is; otherwise one client with the defaultClient timeouts is
     * built per instance.
     */
    private val client: OkHttpClient = client ?: defaultClient()
    /**
     * The URL is parsed eagerly, so a malformed base URL makes construction throw instead of the
     * first request.
     */
    private val base: HttpUrl = baseUrl.toHttpUrl()

    /** `POST /auth/google` — exchange a Google ID token for a token pair. */
    suspend fun googleExchange(
        idToken: String,
        nonce: String,
        device: DeviceInfo,
    ): TokenPair = post(
        path = "auth/google",
        body = json.encodeToString(
            GoogleExchangeRequest.serializer(),
            GoogleExchangeRequest(idToken = idToken, nonce = nonce, device = device),
        ),
    ) {
        json.decodeFromString(TokenPair.serializer(), it)
    }

    /**
     * `POST /auth/browser/exchange` — redeem a one-shot
     * browser-handoff authorization code together with its
     * PKCE-style `verifier`.
     */
    suspend fun browserExchange(
        code: String,
        verifier: String,
        device: DeviceInfo,
    ): BrowserTokenPair = post(
        path = "auth/browser/exchange",
        body = json.encodeToString(
            BrowserExchangeRequest.serializer(),
            BrowserExchangeRequest(code = code, verifier = verifier, device = device),
        ),
    ) {
        json.decodeFromString(BrowserTokenPair.serializer(), it)
    }

    /** `POST /auth/refresh` — rotate the refresh token. */
    suspend fun refresh(refreshToken: String): TokenPair = post(
        path = "auth/refresh",
        body = json.encodeToString(
            RefreshRequestBody.serializer(),
            RefreshRequestBody(refreshToken = refreshToken),
        ),
    ) {
        json.decodeFromString(TokenPair.serializer(), it)
    }

    /** `GET /entitlements/current` — entitlement snapshot. */
    suspend fun currentEntitlement(accessToken: String): CurrentEntitlement = get(
        path = "entitlements/current",
        bearer = accessToken,
    ) {
        json.decodeFromString(CurrentEntitlement.serializer(), it)
    }

    /** `POST /purchases/checkout` — create a checkout session. */
    suspend fun createCheckout(
        accessToken: String,
        idempotencyKey: String,
    ): CheckoutSession = post(
        path = "purchases/checkout",
        body = "{}",
        bearer = accessToken,
        extraHeaders = mapOf(
            "Idempotency-Key" to idempotencyKey,
        ),
    ) {
        json.decodeFromString(CheckoutSession.serializer(), it)
    }

    /** `POST /auth/logout` — revoke a single refresh token. */
    suspend fun logout(refreshToken: String) {
        // The decode lambda ignores the body, so any 2xx reply counts as success and nothing is
        // returned.
        post(
            path = "auth/logout",
            body = json.encodeToString(
                LogoutRequestBody.serializer(),
                LogoutRequestBody(refreshToken = refreshToken),
            ),
        ) { }
    }

    /** `POST /auth/logout-all` — revoke every active session for the user. */
    suspend fun logoutAll(accessToken: String) {
        // requestFor turns this empty body into {}, so the server still receives a JSON object.
        post(
            path = "auth/logout-all",
            body = "",
            bearer = accessToken,
        ) { }
    }

    // ---- transports -------------------------------------------------------

    private suspend fun <T> post(
        path: String,
        body: String,
        bearer: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        decode: (String) -> T,
    ): T {
        val request = requestFor(path, method = "POST", bodyJson = body, bearer = bearer, extraHeaders = extraHeaders)
        return execute(request, decode)
    }

    private suspend fun <T> get(
        path: String,
        bearer: String?,
        decode: (String) -> T,
    ): T {
        val request = requestFor(path, method = "GET", bodyJson = null, bearer = bearer)
        return execute(request, decode)
    }

    /**
     * The blocking OkHttp call runs on Dispatchers.IO. The whole body is read as a string before
     * the status is checked, so error handling sees the server's text, and an absent body becomes
     * an empty string.
     */
    private suspend fun <T> execute(request: Request, decode: (String) -> T): T {
        try {
            return withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // A non-2xx status is turned into the error built by ApiErrors.forStatus
                        // from the code and raw body, and decode never runs for such responses.
                        throw ApiErrors.forStatus(response.code, responseBody)
                    }
                    try {
                        decode(responseBody)
                    } catch (e: SerializationException) {
                        // A body that doesn't match the expected shape becomes a typed server error.
                        val envelope = ApiErrors.parseErrorEnvelope(responseBody)
                        // The SerializationException itself is not attached; only a request id
                        // recovered from the body, if one parses, is kept.
                        throw ApiError.Server(
                            code = "MALFORMED_RESPONSE",
                            message = "Backend response body did not match the contract.",
                            requestId = envelope?.requestId,
                        )
                    }
                }
            }
        } catch (e: ApiError) {
            // An ApiError raised inside the block is rethrown unchanged ahead of the IOException
            // branch, so only the remaining I/O failures such as connect errors or timeouts are
            // wrapped as Network.
            throw e
        } catch (e: IOException) {
            throw ApiError.Network(e)
        }
    }

    private fun requestFor(
        path: String,
        method: String,
        bodyJson: String?,
        bearer: String?,
        extraHeaders: Map<String, String> = emptyMap(),
    ): Request {
        val url = base.resolve(path)
            ?: throw ApiError.Server(
                code = "BAD_BASE_URL",
                message = "Malformed BACKEND_BASE_URL.",
                requestId = null,
            )
        val builder = Request.Builder().url(url)
        // Only POST attaches a body; GET and any other method keep the builder's default GET with
        // no body.
        when (method) {
            // A missing or blank body is sent as an empty JSON object.
            "POST" -> builder.post(
                (bodyJson?.ifBlank { "{}" } ?: "{}").toRequestBody("application/json".toMediaType()),
            )
            else -> Unit
        }
        if (bearer != null) {
            builder.header("Authorization", "Bearer $bearer")
        }
        // header() replaces earlier values, so an Authorization entry here would override the
        // bearer header set above.
        for ((key, value) in extraHeaders) {
            builder.header(key, value)
        }
        return builder.build()
    }

    private companion object {
        /**
         * The call timeout caps the whole exchange, from connecting through reading the body, at
         * 90 s, even when each single read stays under its 60 s limit.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build()
    }
}
