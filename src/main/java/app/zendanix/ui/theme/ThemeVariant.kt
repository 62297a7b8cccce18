package app.zendanix.ui.theme

/**
 * One light or dark palette of a theme: packed ARGB values, one per UI token. The property names
 * are the keys of [AppearanceTokens.ALL]; [TerminalTheme.applyAppearance] turns them into colours.
 * The four m3* roles feed the Material colour scheme of ZendaNixTheme and default to the accent
 * family; [maximizedSurface] null means "the chrome colour made opaque".
 */
data class ThemeVariant(
    val screenBg: Long,
    val chrome: Long,
    val chromeGradientTop: Long,
    val chromeGradientBottom: Long,
    val tabStrip: Long,
    val deck: Long,
    val canvas: Long,
    val key: Long,
    val keyAlt: Long,
    val keyPressed: Long,
    val keyActive: Long,
    val divider: Long,
    val textPrimary: Long,
    val textDim: Long,
    val accent: Long,
    val accentBright: Long,
    val accentDeep: Long,
    val enterGlyph: Long,
    val onAccentDeep: Long,
    val onCanvas: Long,
    val onCanvasDim: Long,
    val danger: Long,
    val runningGreen: Long,
    val m3Primary: Long = accent,
    val m3OnPrimary: Long = enterGlyph,
    val m3PrimaryContainer: Long = accentDeep,
    val m3OnPrimaryContainer: Long = onAccentDeep,
    val maximizedSurface: Long? = null,
) {
    /**
     * The form ThemeCatalog's variants are written in (palette nicknames). The mapping was
     * checked against TerminalTheme's dark defaults, which equal ZendaNixDark.
     */
    constructor(
        charcoal: Long, battleship: Long, darkCyan: Long, steelTeal: Long, ultraviolet: Long,
        prussianBlue: Long, eigengrau: Long, midnightGreen: Long, yaleBlue: Long, coolBlue: Long,
        glaucous: Long, chineseSilver: Long, sageLight: Long, text: Long, hint: Long,
        textVariant: Long, iceBlue: Long, green: Long, errorText: Long, sageLight2: Long,
        text2: Long, ghostWhite: Long, silver: Long,
        ashGray: Long = hint, periwinkle: Long = green, midnightMatte: Long = iceBlue,
        ebony: Long = errorText,
    ) : this(
        screenBg = charcoal, chrome = battleship, chromeGradientTop = darkCyan,
        chromeGradientBottom = steelTeal, tabStrip = ultraviolet, deck = prussianBlue,
        canvas = eigengrau, key = midnightGreen, keyAlt = yaleBlue, keyPressed = coolBlue,
        keyActive = glaucous, divider = chineseSilver, textPrimary = sageLight, textDim = text,
        accent = hint, accentBright = textVariant, accentDeep = iceBlue, enterGlyph = green,
        onAccentDeep = errorText, onCanvas = sageLight2, onCanvasDim = text2, danger = ghostWhite,
        runningGreen = silver, m3Primary = ashGray, m3OnPrimary = periwinkle,
        m3PrimaryContainer = midnightMatte, m3OnPrimaryContainer = ebony,
    )
}
