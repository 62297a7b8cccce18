package app.zendanix.keyboard

import kotlin.math.hypot
import kotlin.math.max

/**
 * Resolves a touch to the nearest key as a pure function: each target is scored by the
 * straight-line distance from the touch to its box (0 when inside), scaled by a
 * per-target [bias]. The lowest score within [tolerance] wins.
 */
object KeyHitResolver {
    /**
     * SPACE bias for call sites that opt into the greater reach.
     */
    const val SPACE_BIAS: Float = 0.55f

    /**
     * Resolve a touch to the best-scoring target, or -1.
     *
     * @param x,y the touch point
     * @param tolerance max accepted score
     * @param rects flat `[l0,t0,r0,b0, l1,t1,r1,b1, ...]`
     * @param bias per-target multiplier on the outside distance (1f neutral, [SPACE_BIAS] for SPACE)
     * @return index of the winning target, or -1 if all > [tolerance]
     */
    fun snap(
        x: Float,
        y: Float,
        tolerance: Float,
        rects: FloatArray,
        bias: FloatArray,
    ): Int {
        // Each target needs exactly four rect values. Empty arrays pass and always yield -1.
        require(rects.size == bias.size * 4) { "rects must be l,t,r,b quadruples of bias" }
        var best = -1
        var bestScore = Float.MAX_VALUE
        for (i in bias.indices) {
            val l = rects[i * 4]
            val t = rects[i * 4 + 1]
            val r = rects[i * 4 + 2]
            val b = rects[i * 4 + 3]
            // Distance to the box: 0 when inside, else Euclidean to the edge.
            val dx = max(l - x, max(0f, x - r))
            val dy = max(t - y, max(0f, y - b))
            // A bias below 1 lets a target reach further, so SPACE 20 px away scores 11. A touch
            // inside any box scores 0 whatever its bias.
            val score = hypot(dx.toDouble(), dy.toDouble()).toFloat() * bias[i]
            // The strict comparison means ties keep the earlier index.
            if (score < bestScore) {
                bestScore = score
                best = i
            }
        }
        return if (bestScore <= tolerance) best else -1
    }
}
