package app.zendanix.widget.external

import kotlinx.serialization.Serializable

/**
 * Install metadata for one external plugin.
 */
@Serializable
data class PluginInstall(
    val id: String,
    val name: String,
    val version: String,
    val summary: String = "",
    val author: String = "",
    val className: String,
    val dexFile: String,
    val sha256: String,
)
