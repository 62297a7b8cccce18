package app.zendanix.settings

/**
 * Each mode carries only a display label, with no theme data itself.
 */
enum class ThemeMode(
    val label: String,
) {
    /** Follow the device's system dark/light setting. */
    SYSTEM(label = "System (follow device)"),

    /** Always use the light theme. */
    LIGHT(label = "Light"),

    /** Always use the dark theme. */
    DARK(label = "Dark"),
}
