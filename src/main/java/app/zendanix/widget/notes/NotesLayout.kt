package app.zendanix.widget.notes

/**
 * The two layouts picked from the available size in dp.
 *
 * - [ROOMY] shows a body preview under each title.
 * - [COMPACT] shows title-only rows.
 */
internal enum class NotesLayout(val showsPreview: Boolean) {
    COMPACT(showsPreview = false),
    ROOMY(showsPreview = true);

    companion object {
        /** Minimum width in dp for [ROOMY]. */
        const val ROOMY_MIN_WIDTH_DP = 420f
        /** Minimum height in dp for [ROOMY]. */
        const val ROOMY_MIN_HEIGHT_DP = 200f

        fun from(
            widthDp: Float,
            heightDp: Float,
        ): NotesLayout = when {
            // Both bounds must hold, so 500 by 150 dp stays COMPACT.
            widthDp >= ROOMY_MIN_WIDTH_DP && heightDp >= ROOMY_MIN_HEIGHT_DP -> ROOMY
            else -> COMPACT
        }
    }
}
