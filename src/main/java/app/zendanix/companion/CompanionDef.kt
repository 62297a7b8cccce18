/*
 * Plain serializable record of one companion: id, name and URL.
 */
package app.zendanix.companion

import kotlinx.serialization.Serializable

/**
 * Lets the repository encode these as a JSON list.
 */
@Serializable
data class CompanionDef(
    val id: String,
    val name: String,
    val url: String,
)
