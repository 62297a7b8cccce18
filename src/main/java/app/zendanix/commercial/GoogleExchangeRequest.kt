package app.zendanix.commercial

import kotlinx.serialization.Serializable

/** Request body of `POST auth/google`: the Google ID token, its raw nonce and the device. */
@Serializable
data class GoogleExchangeRequest(
    val idToken: String,
    val nonce: String,
    val device: DeviceInfo,
)
