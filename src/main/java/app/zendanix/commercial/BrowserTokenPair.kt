package app.zendanix.commercial

import kotlinx.serialization.Serializable

/** Browser session token pair. Tokens are credentials. */
@Serializable
data class BrowserTokenPair(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    val email: String? = null,
    val displayName: String? = null,
)
