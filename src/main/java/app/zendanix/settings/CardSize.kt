package app.zendanix.settings

/** Scale multiplier for connection cards. */
enum class CardSize(val label: String, val scale: Float) {
    /**
     * LARGE draws cards 18% bigger than DEFAULT.
     */
    COMPACT("Compact", 0.85f),
    DEFAULT("Default", 1.0f),
    LARGE("Large", 1.18f),
}
