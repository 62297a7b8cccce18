/*
 * Serializable header with optional kid, alg and typ fields; any key missing from the input
 * decodes to null.
 */
package app.zendanix.commercial

import kotlinx.serialization.Serializable

@Serializable
data class JwsHeader(
    val kid: String? = null,
    val alg: String? = null,
    val typ: String? = null,
)
