package app.zendanix.settings

import kotlinx.serialization.Serializable

/**
 * Animation tuning for a [CustomThemeSpec] that derives its background from
 * the aurora theme.
 *
 * Instances may be decoded from older or hand-edited JSON, so they may carry
 * out-of-range values; [sanitized] clamps them.
 */
@Serializable
data class AuroraAnimSpec(
    /** Whether the aurora animates at all. */
    val animated: Boolean = true,
    /** Aurora color stops as ARGB colors (0xAARRGGBB, stored as an unsigned
     *  Long). */
    val colors: List<Long> = emptyList(),
    /** Animation cycle length in seconds. */
    val periodSeconds: Float = DEFAULT_PERIOD_SECONDS,
    /** Animation intensity multiplier, clamped. */
    val intensity: Float = 1f,
) {
    /** Clamps every field to its legal range and drops a [colors] list too
     *  short to paint with. */
    fun sanitized(): AuroraAnimSpec = copy(
        colors = colors.take(MAX_STOPS).map { it and 0xFFFF_FFFFL },
        periodSeconds = periodSeconds.coerceIn(MIN_PERIOD_SECONDS, MAX_PERIOD_SECONDS),
        intensity = intensity.coerceIn(MIN_INTENSITY, MAX_INTENSITY),
    ).let { if (it.colors.size < MIN_STOPS) it.copy(colors = emptyList()) else it }

    companion object {
        /**
         * sanitized clamps the period to 8..90 seconds and intensity to 0.25..2; the 26-second
         * default lies inside.
         */
        const val MIN_PERIOD_SECONDS = 8f
        const val MAX_PERIOD_SECONDS = 90f
        const val DEFAULT_PERIOD_SECONDS = 26f
        const val MIN_INTENSITY = 0.25f
        const val MAX_INTENSITY = 2f
        /** Shorter color lists are dropped; longer ones are truncated to [MAX_STOPS]. */
        const val MIN_STOPS = 2
        /**
         * sanitized keeps the first eight colors, so ten colors become eight and one becomes
         * empty. Each is masked to its low 32 bits, so -1L becomes 0xFFFFFFFF.
         */
        const val MAX_STOPS = 8
    }
}
