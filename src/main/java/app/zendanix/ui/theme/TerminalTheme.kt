package app.zendanix.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.zendanix.settings.AppTheme
import app.zendanix.settings.AuroraAnimSpec
import app.zendanix.terminal.TerminalPalette

/**
 * Process-wide holder of the current UI tokens. Each token is Compose state, so composables that
 * read one recompose when applyAppearance reassigns it. Setters are private, so tokens change only
 * through applyAppearance.
 */
object TerminalTheme {

    // Dark defaults, replaced on the first [applyAppearance] call.
    var screenBg by mutableStateOf(Color(0xFF0B1424)); private set
    var chrome by mutableStateOf(Color(0xFF101B30)); private set
    var maximizedSurface by mutableStateOf(Color(0xFF101B30)); private set
    var chromeGradientTop by mutableStateOf(Color(0xFF111C33)); private set
    var chromeGradientBottom by mutableStateOf(Color(0xFF0E1730)); private set
    var tabStrip by mutableStateOf(Color(0xFF0D1730)); private set
    var canvas by mutableStateOf(Color(0xFF080F1D)); private set
    var deck by mutableStateOf(Color(0xFF131F38)); private set
    var key by mutableStateOf(Color(0xFF1B2947)); private set
    var keyAlt by mutableStateOf(Color(0xFF16233F)); private set
    var keyPressed by mutableStateOf(Color(0xFF26365B)); private set
    var keyActive by mutableStateOf(Color(0xFF24406E)); private set
    var divider by mutableStateOf(Color(0xFF1D2C4A)); private set
    var textPrimary by mutableStateOf(Color(0xFFDCE6F8)); private set
    var textDim by mutableStateOf(Color(0xFF7C8DB0)); private set
    var accent by mutableStateOf(Color(0xFF7FA3EF)); private set
    var accentBright by mutableStateOf(Color(0xFFA5C0FF)); private set
    var accentDeep by mutableStateOf(Color(0xFF3D5A96)); private set
    /** Glyph colour for the Enter key. */
    var enterGlyph by mutableStateOf(Color(0xFF071120)); private set
    /** Legible content drawn on top of [accentDeep]. */
    var onAccentDeep by mutableStateOf(Color(0xFFA5C0FF)); private set
    var onCanvas by mutableStateOf(Color(0xFFDCE6F8)); private set
    var onCanvasDim by mutableStateOf(Color(0xFF7C8DB0)); private set
    var danger by mutableStateOf(Color(0xFFE37993)); private set
    /** Icon tint override from a custom theme; null when the custom theme sets none. */
    var iconTint by mutableStateOf<Color?>(null); private set

    /**
     * Terminal surface opacity from a custom theme; null when unset.
     */
    var terminalOpacity by mutableStateOf<Float?>(null); private set

    /** True while a light theme is applied. */
    var isLight by mutableStateOf(false); private set

    var runningGreen by mutableStateOf(Color(0xFF5FB572)); private set

    /**
     * True while the aurora backdrop is set to animate.
     */
    val isAurora: Boolean get() = aurora != null

    /** Animation params for the aurora backdrop, or null for static themes. */
    var aurora by mutableStateOf<AuroraParams?>(null); private set

    /**
     * Corner-radius tokens for app-owned controls.
     */
    val keyRadius: Dp = 8.dp
    val tabTopRadius: Dp = 6.dp
    val canvasBottomRadius: Dp = 16.dp

    /** Bumped by every [applyAppearance] call. */
    var generation = 0; private set

    /**
     * Looked up on every read, so a change to AppFonts.current shows up here without another
     * applyAppearance call.
     */
    val mono: FontFamily get() = AppFonts.family(AppFonts.current)

    /** Applies [theme] with the default motion and no custom spec. */
    fun applyTheme(theme: AppTheme, light: Boolean) =
        applyAppearance(theme, light)

    fun applyAppearance(
        theme: AppTheme,
        light: Boolean,
        motion: app.zendanix.settings.AppearanceMotion =
            app.zendanix.settings.AppearanceMotion.ANIMATED,
        custom: app.zendanix.settings.CustomThemeSpec? = null,
    ) {
        // Incremented on every call, even when the resulting colours are identical to the previous
        // ones.
        generation++
        isLight = light
        // A custom theme starts from its base built-in and applies per-token
        // overrides on top; a shipped theme uses its own variant.
        val baseId = custom?.baseTheme ?: theme
        // A custom spec's baseTheme takes the place of theme. The light flag still picks which
        // variant of that base is used.
        val base = ThemeCatalog.variant(baseId, light)
        // With no custom spec the overrides map is empty, so v holds exactly the built-in variant.
        val v = base.withOverrides(custom?.overrides ?: emptyMap())

        screenBg = Color(v.screenBg)
        chrome = Color(v.chrome)
        // Without an explicit value the maximized surface is the chrome colour made opaque.
        maximizedSurface = v.maximizedSurface?.let { Color(it) } ?: Color(v.chrome).copy(alpha = 1f)
        chromeGradientTop = Color(v.chromeGradientTop)
        chromeGradientBottom = Color(v.chromeGradientBottom)
        tabStrip = Color(v.tabStrip)
        deck = Color(v.deck)
        key = Color(v.key)
        keyAlt = Color(v.keyAlt)
        keyPressed = Color(v.keyPressed)
        keyActive = Color(v.keyActive)
        divider = Color(v.divider)
        textPrimary = Color(v.textPrimary)
        textDim = Color(v.textDim)
        accent = Color(v.accent)
        accentBright = Color(v.accentBright)
        accentDeep = Color(v.accentDeep)
        enterGlyph = Color(v.enterGlyph)
        onAccentDeep = Color(v.onAccentDeep)
        onCanvas = Color(v.onCanvas)
        onCanvasDim = Color(v.onCanvasDim)
        danger = Color(v.danger)
        runningGreen = Color(v.runningGreen)
        // Both custom-only values are reset to null whenever no custom spec is passed. Switching
        // from a custom theme to a shipped one therefore clears them.
        iconTint = custom?.iconTint?.let { Color(it) }
        terminalOpacity = custom?.terminalOpacity
        canvas = Color(v.canvas)

        // The aurora backdrop animates for built-in aurora themes and custom
        // themes that flag animation, unless the motion is not ANIMATED.
        // Period and intensity come from the custom spec when present,
        // otherwise the defaults.
        val animated = (custom?.animation?.animated == true ||
            (custom == null && baseId.aurora))
        // A custom spec decides animation by itself. With animated unset or false it stays static
        // even when its base is an aurora theme. A colour list with fewer than two entries falls
        // back to the built-in stops, e.g. one colour or an empty list. Without a custom spec the
        // period is 26 seconds and the intensity is 1.
        aurora = if (motion == app.zendanix.settings.AppearanceMotion.ANIMATED && animated) {
            AuroraParams(
                stops = custom?.animation?.colors?.takeIf { it.size >= AuroraAnimSpec.MIN_STOPS }
                    ?: ThemeCatalog.defaultAnimationStops(light),
                periodSeconds = custom?.animation?.periodSeconds ?: AuroraAnimSpec.DEFAULT_PERIOD_SECONDS,
                intensity = custom?.animation?.intensity ?: 1f,
            )
        } else null
        // Seed the terminal palette defaults from the theme.
        TerminalPalette.applyDefaults(light, v.canvas.toInt(), v.onCanvas.toInt(), v.accent.toInt())
    }
}
