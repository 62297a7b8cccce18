/*
 * Models a set of entitlement claims that kotlinx serialization converts to and from an encoded
 * form such as JSON.
 */
package app.zendanix.commercial

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking a key still decodes: strings become empty,
 * numbers zero, and trialExp null.
 */
@Serializable
data class EntitlementClaims(
    val iss: String = "",
    val sub: String = "",
    val iat: Long = 0,
    val exp: Long = 0,
    val jti: String = "",
    val v: Int = 0,
    val lic: String = "",
    val prod: String = "",
    val typ: String = "",
    val rev: Long = 0,
    val rfr: Long = 0,
    val trialExp: Long? = null,
    val schema: Int = 0
)
