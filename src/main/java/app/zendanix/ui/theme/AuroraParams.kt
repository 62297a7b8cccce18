package app.zendanix.ui.theme

/**
 * The aurora parameters: the blob hues, how fast they drift, and how vivid
 * the wash is.
 */
data class AuroraParams(
    /** ARGB blob hues, in motion order. */
    val stops: List<Long>,
    /** Seconds per full drift cycle (higher = slower). */
    val periodSeconds: Float,
    /** Wash vividness; scales the per-blob alpha in the renderer. */
    val intensity: Float,
) {
    /** Per-blob alpha for a wash renderer: a small, intensity-scaled fraction,
     *  clamped to `0.02..0.6`. */
    fun washAlpha(light: Boolean): Float {
        val base = if (light) 0.17f else 0.16f
        // With intensity 1, dark gives 0.16. Intensity 5 gives 0.8, clamped to 0.6. Intensity 0
        // floors at 0.02, so blobs never vanish entirely.
        return (base * intensity).coerceIn(0.02f, 0.6f)
    }
}
