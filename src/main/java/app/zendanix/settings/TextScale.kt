/*
 * Legacy text-size choices; TextScaleBounds.fromLegacy turns each factor into a percentage, e.g.
 * LARGE 1.15 → 115.
 */
package app.zendanix.settings

enum class TextScale(
    val label: String,
    val factor: Float,
) {
    SMALL(label = "Small", factor = 0.85f),
    DEFAULT(label = "Default", factor = 1.0f),
    LARGE(label = "Large", factor = 1.15f),
    EXTRA_LARGE(label = "Extra large", factor = 1.30f),
}
