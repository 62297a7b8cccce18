package app.zendanix.widget.external

import kotlinx.serialization.Serializable

/**
 * A publisher key reference: the key id [kid] and its [keyVersion].
 */
@Serializable
data class PublisherRef(val kid: String, val keyVersion: Int)
