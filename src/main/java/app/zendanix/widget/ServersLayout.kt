package app.zendanix.widget

/**
 * The servers pane's two **size-driven** layouts. Which one the pane takes is a pure function
 * of its measured size in dp; [from] picks the layout.
 */
internal enum class ServersLayout(
    /** Whether the per-row `~/cwd` crumb is rendered. */
    val showsCwd: Boolean,
    /** Whether the status header is rendered. */
    val showsStatusHeader: Boolean,
) {
    /** Small slot: no cwd crumb, no status header. */
    COMPACT(showsCwd = false, showsStatusHeader = false),

    /** Room to spare: the status header and the `~/cwd` crumb. */
    ROOMY(showsCwd = true, showsStatusHeader = true);

    /**
     * Both bounds are inclusive: 420×200 dp is ROOMY, while 600×199 dp or 419×300 dp stays
     * COMPACT.
     */
    companion object {
        // A pane is roomy only when it reaches both thresholds, in dp.
        internal const val ROOMY_MIN_WIDTH_DP = 420f
        internal const val ROOMY_MIN_HEIGHT_DP = 200f

        /** Classify a measured pane size. */
        fun from(
            widthDp: Float,
            heightDp: Float,
        ): ServersLayout = if (widthDp >= ROOMY_MIN_WIDTH_DP && heightDp >= ROOMY_MIN_HEIGHT_DP) ROOMY else COMPACT
    }
}
