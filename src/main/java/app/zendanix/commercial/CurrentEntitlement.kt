/*
 * A serializable pair of strings holding the entitlement and its typ.
 */
package app.zendanix.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CurrentEntitlement(
    val entitlement: String,
    val typ: String,
)
