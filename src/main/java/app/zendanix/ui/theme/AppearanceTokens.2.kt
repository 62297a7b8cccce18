package app.zendanix.ui.theme

import app.zendanix.settings.CustomThemeSpec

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
        out = out.setter(argb and 0xFFFFFFFFL)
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
