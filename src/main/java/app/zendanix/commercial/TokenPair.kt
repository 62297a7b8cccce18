package app.zendanix.commercial

import kotlinx.serialization.Serializable

/** A signed-in session: who the user is plus the access/refresh tokens. */
@Serializable
data class TokenPair(val userId: String, val accessToken: String, val refreshToken: String)
