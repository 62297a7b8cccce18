/*
 * Internal serializable record holding TokenPair's three fields: user id, access and refresh
 * tokens.
 */
package app.zendanix.commercial

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredSession(val userId: String, val accessToken: String, val refreshToken: String)
