package app.zendanix.commercial

import kotlinx.serialization.Serializable

/** Checkout handoff: the checkout page to open and an optional purchase id. */
@Serializable
data class CheckoutSession(
    val checkoutUrl: String,
    val purchaseId: String? = null,
)
