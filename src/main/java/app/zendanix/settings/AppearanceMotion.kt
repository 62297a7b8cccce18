package app.zendanix.settings

/** How much automatic motion the aurora theme is allowed. */
enum class AppearanceMotion(val label: String) {
    /**
     * Persisted by name, so labels can change without affecting stored values.
     */
    STATIC("Static"),
    ANIMATED("Animated"),
}
