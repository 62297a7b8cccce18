package app.zendanix.companion

/**
 * What the hardware back gesture should do while the companion canvas is
 * in play: navigate back in the page, collapse the sheet, or let the
 * gesture pass through.
 */
enum class CompanionBackAction { WEB_BACK, COLLAPSE, PASS_THROUGH }
