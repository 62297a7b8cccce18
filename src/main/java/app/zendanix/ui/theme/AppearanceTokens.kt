package app.zendanix.ui.theme

import app.zendanix.settings.CustomThemeSpec

/**
 * Stable keys for the appearance overrides, each naming a color field of
 * [ThemeVariant].
 */
object AppearanceTokens {
    /**
     * These values are the keys of ALL. Changing one means overrides stored under the old string
     * no longer match any setter.
     */
    const val SCREEN_BG = "screenBg"
    const val CHROME = "chrome"
    const val CHROME_GRADIENT_TOP = "chromeGradientTop"
    const val CHROME_GRADIENT_BOTTOM = "chromeGradientBottom"
    const val TAB_STRIP = "tabStrip"
    const val DECK = "deck"
    const val CANVAS = "canvas"
    const val KEY = "key"
    const val KEY_ALT = "keyAlt"
    const val KEY_PRESSED = "keyPressed"
    const val KEY_ACTIVE = "keyActive"
    const val DIVIDER = "divider"
    const val TEXT_PRIMARY = "textPrimary"
    const val TEXT_DIM = "textDim"
    const val ACCENT = "accent"
    const val ACCENT_BRIGHT = "accentBright"
    const val ACCENT_DEEP = "accentDeep"
    const val ENTER_GLYPH = "enterGlyph"
    const val ON_ACCENT_DEEP = "onAccentDeep"
    const val ON_CANVAS = "onCanvas"
    const val ON_CANVAS_DIM = "onCanvasDim"
    const val DANGER = "danger"
    const val RUNNING_GREEN = "runningGreen"
    const val M3_PRIMARY = "m3Primary"
    /**
     * Every constant needs a matching entry in ALL below, or it has no setter. Each setter builds
     * a ThemeVariant through copy() and replaces just that one color with the Long it is given.
     * The input variant is left as it was. If mapOf receives a repeated key, the last entry wins.
     */
    const val MAXIMIZED_SURFACE = "maximizedSurface"

    /**
     * Key -> functional setter: map a stable token name to a copy of the
     * [ThemeVariant] with that field replaced.
     */
    val ALL: Map<String, (ThemeVariant, Long) -> ThemeVariant> = mapOf(
        SCREEN_BG to { v, c -> v.copy(screenBg = c) },
        CHROME to { v, c -> v.copy(chrome = c) },
        CHROME_GRADIENT_TOP to { v, c -> v.copy(chromeGradientTop = c) },
        CHROME_GRADIENT_BOTTOM to { v, c -> v.copy(chromeGradientBottom = c) },
        TAB_STRIP to { v, c -> v.copy(tabStrip = c) },
        DECK to { v, c -> v.copy(deck = c) },
        CANVAS to { v, c -> v.copy(canvas = c) },
        KEY to { v, c -> v.copy(key = c) },
        KEY_ALT to { v, c -> v.copy(keyAlt = c) },
        KEY_PRESSED to { v, c -> v.copy(keyPressed = c) },
        KEY_ACTIVE to { v, c -> v.copy(keyActive = c) },
        DIVIDER to { v, c -> v.copy(divider = c) },
        TEXT_PRIMARY to { v, c -> v.copy(textPrimary = c) },
        TEXT_DIM to { v, c -> v.copy(textDim = c) },
        ACCENT to { v, c -> v.copy(accent = c) },
        ACCENT_BRIGHT to { v, c -> v.copy(accentBright = c) },
        ACCENT_DEEP to { v, c -> v.copy(accentDeep = c) },
        ENTER_GLYPH to { v, c -> v.copy(enterGlyph = c) },
        ON_ACCENT_DEEP to { v, c -> v.copy(onAccentDeep = c) },
        ON_CANVAS to { v, c -> v.copy(onCanvas = c) },
        ON_CANVAS_DIM to { v, c -> v.copy(onCanvasDim = c) },
        DANGER to { v, c -> v.copy(danger = c) },
        RUNNING_GREEN to { v, c -> v.copy(runningGreen = c) },
        M3_PRIMARY to { v, c -> v.copy(m3Primary = c) },
        MAXIMIZED_SURFACE to { v, c -> v.copy(maximizedSurface = c) },
    )
}

/**
 * Applies a [CustomThemeSpec]'s per-token overrides on top of its chosen base
 * [ThemeVariant] — the engine behind a *fully-custom* appearance.
 *
 * [overrides] is keyed by the names in [AppearanceTokens.ALL], and each value
 * is masked to the token's low-32-bit ARGB before it is applied.
 *
 * Empty [overrides] returns [this] unchanged, so an untouched custom theme is
 * its base. Unknown keys are ignored.
 */
fun ThemeVariant.withOverrides(overrides: Map<String, Long>): ThemeVariant {
    if (overrides.isEmpty()) return this
    var out = this
    // Map keys are unique, so each token is written at most once and visiting order cannot change
    // the result.
    for ((name, argb) in overrides) {
        // A name with no setter is skipped rather than failing, so one stray key does not block
        // the other overrides.
        val setter = AppearanceTokens.ALL[name] ?: continue
        // The mask keeps only the low 32 bits, so a sign-extended value such as -1L becomes
        // 0xFFFFFFFF and 0x1FF112233 becomes 0xFF112233.
        out = setter(out, argb and 0xFFFFFFFFL)
    }
    return out
}

/** Resolves a [CustomThemeSpec] to a concrete [ThemeVariant]. */
fun customThemeVariant(spec: CustomThemeSpec, light: Boolean): ThemeVariant =
    ThemeCatalog.variant(spec.baseTheme, light).withOverrides(spec.overrides)

/**
 * Reads a token's current value from [this] palette by name — the inverse of
 * [AppearanceTokens.ALL]. Returns `null` for an unknown name; a missing
 * [ThemeVariant.maximizedSurface] falls back to an opaque [ThemeVariant.chrome].
 */
fun ThemeVariant.tokenValue(token: String): Long? = when (token) {
    "canvas" -> canvas
    "screenBg" -> screenBg
    "chrome" -> chrome
    "deck" -> deck
    "divider" -> divider
    "onCanvas" -> onCanvas
    "onCanvasDim" -> onCanvasDim
    "accent" -> accent
    "accentBright" -> accentBright
    "accentDeep" -> accentDeep
    "onAccentDeep" -> onAccentDeep
    "key" -> key
    "keyAlt" -> keyAlt
    "keyActive" -> keyActive
    "keyPressed" -> keyPressed
    "enterGlyph" -> enterGlyph
    "danger" -> danger
    "tabStrip" -> tabStrip
    "chromeGradientTop" -> chromeGradientTop
    "chromeGradientBottom" -> chromeGradientBottom
    "maximizedSurface" -> maximizedSurface ?: (chrome or 0xFF000000L)
    "textPrimary" -> textPrimary
    "textDim" -> textDim
    "runningGreen" -> runningGreen
    "m3Primary" -> m3Primary
    else -> null
}
