package app.zendanix.widget.external

import kotlinx.serialization.Serializable

/**
 * The on-the-wire shape of a bundle revocation list, parsed from JSON. Converted to
 * [PluginRevocationList] via [toModel].
 */
@Serializable
data class RevocationListDto(
    val formatVersion: Int,
    val sequence: Long,
    val revoked: List<String> = emptyList(),
) {
    /** Convert to the model. A pure field copy — parsing already happened in kotlinx. */
    fun toModel(): PluginRevocationList =
        PluginRevocationList(formatVersion = formatVersion, sequence = sequence, revoked = revoked)

    /**
     * decodeFromString fails without formatVersion and sequence, since they have no defaults. A
     * missing revoked key gives an empty list.
     */
    companion object {
        /** The revocation-list format version the app understands. */
        const val SUPPORTED_FORMAT_VERSION = 2
    }
}
