package app.zendanix.terminal

/**
 * The terminal's default colours (ARGB), seeded from the app theme by
 * [app.zendanix.ui.theme.TerminalTheme]; terminal views draw with them.
 */
object TerminalPalette {
    @Volatile var background: Int = 0xFF000000.toInt()
        private set
    @Volatile var foreground: Int = 0xFFFFFFFF.toInt()
        private set
    @Volatile var cursor: Int = 0xFFFFFFFF.toInt()
        private set
    @Volatile var light: Boolean = false
        private set

    /** Background from [canvas], text from [onCanvas], cursor from [accent]. */
    fun applyDefaults(light: Boolean, canvas: Int, onCanvas: Int, accent: Int) {
        this.light = light
        background = canvas
        foreground = onCanvas
        cursor = accent
    }
}
