/*
 * Serializable record pairing an entitlement token with its maxSeenRev value.
 */
package app.zendanix.commercial

import kotlinx.serialization.Serializable

@Serializable
data class StoredEntitlement(val token: String, val maxSeenRev: Long)
