package app.zendanix.widget.storage

/**
 * Layout chosen from the rendered size: roomy (with the status header) once
 * both minimum dimensions are met, compact otherwise.
 */
enum class StorageLayout(
    val showsStatusHeader: Boolean,
) {
    COMPACT(showsStatusHeader = false),
    ROOMY(showsStatusHeader = true),
    ;

    companion object {
        /**
         * Both minimums are inclusive: 420 by 200 dp is already roomy, while 419 by 600 stays
         * compact.
         */
        fun from(
            widthDp: Float,
            heightDp: Float,
        ): StorageLayout =
            if (widthDp >= ROOMY_MIN_WIDTH_DP && heightDp >= ROOMY_MIN_HEIGHT_DP) ROOMY else COMPACT

        const val ROOMY_MIN_WIDTH_DP = 420f
        const val ROOMY_MIN_HEIGHT_DP = 200f
    }
}
