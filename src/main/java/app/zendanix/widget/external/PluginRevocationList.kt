package app.zendanix.widget.external

/**
 * A plugin revocation list: its format version, a [sequence] number and the
 * [revoked] plugin ids. [PluginWidgetHost.updateRevocations] takes a set of
 * revoked ids.
 */
data class PluginRevocationList(
    val formatVersion: Int,
    /** Sequence number of this list. */
    val sequence: Long,
    val revoked: List<String>,
)
