package app.zendanix.settings

/**
 * Column-count model for the dashboard grid, based on the actual usable width
 * (page gutter and content width cap taken into account) and the icon tile size.
 * It covers both auto and explicit column requests.
 */
object HomeGridDensity {
    const val MIN_COLUMNS = 2
    const val MAX_COLUMNS = 12
    const val MAX_REQUESTED_COLUMNS = 24

    const val CONTENT_MAX_WIDTH_DP = 720f
    const val PAGE_GUTTER_DP = 40f
    const val CELL_PADDING_DP = 24f

    // Extra width per cell on top of the icon tile when auto-fitting columns.
    const val AUTO_CELL_COMFORT_DP = 58f

    /** The row width actually available for items on a dashboard page. */
    fun usableWidthDp(availableWidthDp: Float): Float =
        minOf(availableWidthDp, CONTENT_MAX_WIDTH_DP) - PAGE_GUTTER_DP

    /** Maximum columns whose minimum icon + label block still fits. */
    fun fitByWidth(availableWidthDp: Float, iconTileDp: Int): Int {
        // Example: 1000dp available gives min(1000, 720) - 40 = 680dp.
        val usable = usableWidthDp(availableWidthDp)
        // toInt truncates. A 52dp tile needs at least 76dp, and 680 / 76 = 8.9 gives 8. Narrow or
        // negative widths still yield MIN_COLUMNS.
        return (usable / minCellWidthDp(iconTileDp)).toInt().coerceIn(MIN_COLUMNS, MAX_COLUMNS)
    }

    /** Auto-fit leaves the comfort margin needed for touch spacing. */
    fun autoColumns(availableWidthDp: Float, iconTileDp: Int): Int {
        val usable = usableWidthDp(availableWidthDp)
        // Auto cells are wider: 52 + 58 = 110dp, so 680dp fits 6 columns.
        val cellDp = iconTileDp + AUTO_CELL_COMFORT_DP
        return (usable / cellDp).toInt().coerceIn(MIN_COLUMNS, MAX_COLUMNS)
    }

    /** The single renderable column count for one layout page. */
    fun effectiveColumns(
        preference: IconColumns,
        availableWidthDp: Float,
        iconTileDp: Int = 52,
    ): Int = effectiveColumns(preference.requested, availableWidthDp, iconTileDp)

    fun effectiveColumns(
        requested: Int,
        availableWidthDp: Float,
        iconTileDp: Int = 52,
    ): Int {
        // Zero or negative requests mean auto-fit.
        if (requested <= 0) return autoColumns(availableWidthDp, iconTileDp)
        // fitByWidth never returns less than MIN_COLUMNS, so this range is never empty. A request
        // of 10 at 680dp with a 52dp tile becomes 8.
        return requested.coerceIn(MIN_COLUMNS, fitByWidth(availableWidthDp, iconTileDp))
    }

    fun entryWidthDp(contentWidthDp: Float, columns: Int): Float {
        // Only the gutter is subtracted here; the content width cap is not applied.
        return (contentWidthDp - PAGE_GUTTER_DP) / columns
    }

    fun minCellWidthDp(iconTileDp: Int): Float = iconTileDp + CELL_PADDING_DP
}
