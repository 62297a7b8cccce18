package app.zendanix.widget.external

import kotlinx.serialization.Serializable

/**
 * The on-the-wire shape of a widget catalog (`index.json`) — the *list of available* community
 * bundles.
 */
@Serializable
data class WidgetCatalog(
    val widgets: List<WidgetCatalogEntry> = emptyList(),
    /** Optional catalog format version; null when absent. */
    val formatVersion: Int? = null,
    /** Optional catalog sequence number; null when absent. */
    val sequence: Long? = null,
)
