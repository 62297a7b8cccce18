/*
 * Serializable one-field body that carries a refresh token.
 */
package app.zendanix.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequestBody(val refreshToken: String)
