package app.zendanix.companion

/**
 * Centralized height policy for the expandable companion (ZendaNix Canvas) bottom sheet.
 *
 * Heights are fractions of the canvas-host height. A drag ends at an arbitrary fraction,
 * so [settled] and [clamp] keep the live fraction bounded to the sheet's range, and
 * [canvasTarget] picks the expanded resting position.
 */
internal object CompanionHeights {
    // Canvas-region sheet resting points, as fractions of the canvas-host height:
    // half-open and nearly full-screen.
    const val HALF = 0.55f
    /**
     * This is the ceiling for every result here. settled, clamp and canvasTarget never return more
     * than FULL.
     */
    const val FULL = 0.94f

    // A drag released below this fraction settles fully closed; at or above it, the sheet
    // stays where it was released.
    const val COLLAPSE_THRESHOLD = 0.08f
    /**
     * This sits below COLLAPSE_THRESHOLD, so any nonzero output of settled counts as raised.
     */
    const val MIN_RAISED = 0.02f

    /**
     * A drag that starts on the pinned tab bar is only treated as a drag surface once the
     * sheet is raised to at least this fraction.
     */
    const val TAB_BAR_DRAG_THRESHOLD = 0.9f

    /**
     * Applies the collapse-below-threshold rule to a released drag fraction: the fraction is
     * bounded to [0, FULL], and anything below [COLLAPSE_THRESHOLD] closes the sheet (0f).
     */
    fun settled(released: Float): Float {
        // Clamping before the threshold test bounds overshoots. For example, 1.2 becomes 0.94, and
        // -0.3 becomes 0 and closes.
        val clamped = released.coerceIn(0f, FULL)
        // For example, 0.05 closes to 0f, while 0.08 stays at 0.08.
        return if (clamped < COLLAPSE_THRESHOLD) 0f else clamped
    }

    /**
     * The expanded resting position for the canvas region, from the settled fraction and the
     * last expanded position: the settled fraction if raised, else the last expanded fraction
     * if raised, else [HALF].
     */
    fun canvasTarget(settled: Float, lastExpanded: Float): Float =
        when {
            // For example, settled 0.7 gives 0.7, and settled 0.99 is clamped to 0.94.
            isRaised(settled) -> clamp(settled)
            // For example, settled 0 with lastExpanded 0.6 gives 0.6. If both are below
            // MIN_RAISED, the result is HALF.
            isRaised(lastExpanded) -> clamp(lastExpanded)
            else -> HALF
        }

    /** True when the sheet is raised enough to render its expanded content inside the canvas region. */
    fun isRaised(fraction: Float): Boolean = fraction >= MIN_RAISED

    /** True when the sheet is open far enough for a drag on the pinned tab bar to count. */
    fun tabBarDragSurface(fraction: Float): Boolean = fraction >= TAB_BAR_DRAG_THRESHOLD

    /** Bounds a fraction onto the live sheet's range [0, FULL]. */
    fun clamp(fraction: Float): Float = fraction.coerceIn(0f, FULL)
}
