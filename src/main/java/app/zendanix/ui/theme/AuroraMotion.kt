package app.zendanix.ui.theme

/**
 * Decides whether the aurora backdrop animates ([AuroraMotionPolicy.ANIMATED])
 * or holds one still frame ([AuroraMotionPolicy.STATIC]). Pure and Android-free;
 * the inputs are read from system services by the caller.
 *
 * The aurora animates by default, but is reduced to a static wash when
 * **either** signal says so:
 *  - the global animator duration scale is ≤ 0 (animations disabled), or
 *  - the device is low-RAM.
 *
 * @param animatorDurationScale the global `ANIMATOR_DURATION_SCALE`; `0f` (or
 * negative) means animations are disabled system-wide.
 * @param isLowRamDevice the runtime low-RAM flag (`ActivityManager.isLowRamDevice`).
 */
object AuroraMotion {
    fun resolve(animatorDurationScale: Float, isLowRamDevice: Boolean): AuroraMotionPolicy {
        // Exactly 0f counts as disabled, while any positive scale, even 0.5, animates. A NaN scale
        // fails the comparison, so it animates unless the device is low-RAM.
        if (animatorDurationScale <= 0f || isLowRamDevice) return AuroraMotionPolicy.STATIC
        return AuroraMotionPolicy.ANIMATED
    }
}
