package app.zendanix.widget.external

import kotlinx.serialization.Serializable

/**
 * One entry in a widget catalog: the card shown in the library list plus the
 * [file] of the widget bundle and optional plugin, API and publisher metadata.
 */
@Serializable
data class WidgetCatalogEntry(
    val id: String,
    val name: String,
    val summary: String = "",
    val author: String = "",
    val version: String,
    val minAppVersion: String = "0.0.0",
    val file: String,
    val plugin: PluginRef? = null,
    val apiVersion: Int? = null,
    val publisher: PublisherRef? = null,
    val signature: String? = null,
)
