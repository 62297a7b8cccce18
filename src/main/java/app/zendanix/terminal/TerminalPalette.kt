package app.zendanix.terminal

/**
 * The terminal's default colours, seeded from the app theme by TerminalTheme.applyAppearance:
 * background = the theme's canvas, foreground = its onCanvas, cursor = its accent (packed ARGB).
 * The terminal view reads them when it paints cells that use the default colours.
 */
object TerminalPalette {
    @Volatile var light: Boolean = false; private set
    @Volatile var background: Int = 0xFF080F1D.toInt(); private set
    @Volatile var foreground: Int = 0xFFDCE6F8.toInt(); private set
    @Volatile var cursor: Int = 0xFF7FA3EF.toInt(); private set

    fun applyDefaults(light: Boolean, canvas: Int, onCanvas: Int, accent: Int) {
        this.light = light
        background = canvas
        foreground = onCanvas
        cursor = accent
    }
}
