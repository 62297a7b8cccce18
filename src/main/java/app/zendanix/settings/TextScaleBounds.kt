package app.zendanix.settings

import kotlin.math.roundToInt

/**
 * Pure text-scale model. ZendaNix's own text-scale setting is a percentage
 * from [MIN_PERCENT] to [MAX_PERCENT] with a default of [DEFAULT_PERCENT].
 */
object TextScaleBounds {
    /** 50% — half size. */
    const val MIN_PERCENT: Int = 50

    /** 300% — triple size. */
    const val MAX_PERCENT: Int = 300

    /** Default 100%. */
    const val DEFAULT_PERCENT: Int = 100

    /** Clamp an arbitrary stored/incoming value into the legal range [50, 300]. */
    fun clamp(percent: Int): Int = percent.coerceIn(MIN_PERCENT, MAX_PERCENT)

    /**
     * Migrate a legacy enum value to its percentage so an upgrading user keeps
     * the same effective scale: SMALL=85, DEFAULT=100, LARGE=115, EXTRA_LARGE=130.
     */
    fun fromLegacy(scale: TextScale): Int = (scale.factor * 100f).roundToInt()
}
