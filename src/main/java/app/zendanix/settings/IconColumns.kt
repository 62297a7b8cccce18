package app.zendanix.settings

/**
 * Legacy per-row icon choice, persisted by name (see [parseIconColumns]) and migrated to the
 * numeric icon column count. [requested] ≤ 0 means auto-fit.
 */
enum class IconColumns(val requested: Int) {
    AUTO(0),
    THREE(3),
    FOUR(4),
    FIVE(5),
    SIX(6),
}
