package app.zendanix.commercial

import kotlinx.serialization.Serializable

/**
 * Snapshot of the device. [installId] is required; every other field is optional and left out of
 * the serialized form when null.
 */
@Serializable
data class DeviceInfo(
    val installId: String,
    val name: String? = null,
    val model: String? = null,
    val androidApi: Int? = null,
    val appVersion: String? = null,
)
