package app.zendanix.commercial

import kotlinx.serialization.Serializable

/**
 * Request body for exchanging a browser sign-in code. Carries the raw
 * [verifier] that matches the challenge sent at the start of the browser leg.
 */
@Serializable
data class BrowserExchangeRequest(
    val code: String,
    val verifier: String,
    val device: DeviceInfo,
)
