package app.zendanix.settings

/** Launcher icon tile size, persisted by name (see [parseIconSize]). */
enum class IconSize(val label: String, val tileDp: Int) {
    SMALL("Small", 44),
    DEFAULT("Default", 52),
    LARGE("Large", 60),
    EXTRA_LARGE("Extra large", 72),
}
