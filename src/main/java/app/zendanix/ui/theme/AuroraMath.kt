package app.zendanix.ui.theme

import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure, Android-free math for the aurora renderer.
 *
 * All coordinates are normalized to `[0, 1]` of the backdrop box; the renderer
 * scales them by the actual canvas size.
 */
object AuroraMath {

    /** One slow-drifting blob center + radius, all normalized to the canvas. */
    data class Orbit(val cx: Double, val cy: Double, val radius: Double)

    /**
     * Drift center `cx` is `0.5 ± 0.42` and `cy` is `0.5 ± 0.38`, so both stay
     * within `0.08..0.92`, and the radius pulse stays in a `0.32..0.52` band.
     */
    fun orbit(phase: Double, index: Int, count: Int): Orbit {
        val tau = 2.0 * Math.PI
        /**
         * Each blob is offset by an equal fraction of a cycle, e.g. count 3 gives index 1 an
         * offset of 1/3. count must be above 0, or t becomes NaN or infinite and every field
         * becomes NaN.
         */
        val t = phase + index.toDouble() / count.toDouble()
        /**
         * Example: phase 0 with index 0 gives cx 0.5, cy 0.88 and radius 0.42.
         */
        return Orbit(
            cx = 0.5 + 0.42 * sin(tau * t),
            cy = 0.5 + 0.38 * cos(tau * t * 2.0), // a different frequency for non-circular, organic drift
            radius = 0.42 + 0.1 * sin(tau * t * 3.0),
        )
    }
}
