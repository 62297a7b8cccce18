/*
 * Serializable body holding one refresh token, encoded under the key refreshToken.
 */
package app.zendanix.commercial

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequestBody(val refreshToken: String)
