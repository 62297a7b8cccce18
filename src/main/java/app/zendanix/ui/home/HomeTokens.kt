package app.zendanix.ui.home

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zendanix.ui.theme.TerminalTheme

/**
 * Design tokens for the Pocket Shell home screen.
 *
 * Every color on the home screen forwards to [TerminalTheme], so the home screen
 * and the terminal deck share one palette.
 */
object HomeTokens {
    // surfaces
    val surfaceHero get() = TerminalTheme.canvas
    /**
     * Colors are getters, so each read goes back to TerminalTheme and a theme change shows up
     * without rebuilding this object.
     */
    val surfaceEnv get() = TerminalTheme.chrome
    val surfaceMaximized get() = TerminalTheme.maximizedSurface
    val surfaceApp get() = TerminalTheme.keyAlt
    val surfaceRaised get() = TerminalTheme.deck
    val surfaceBanner get() = TerminalTheme.tabStrip
    val hairline get() = TerminalTheme.divider

    // foreground
    val textPrimary get() = TerminalTheme.textPrimary
    val textDim get() = TerminalTheme.textDim
    val onHero get() = TerminalTheme.onCanvas
    val onHeroDim get() = TerminalTheme.onCanvasDim

    // accents
    val accent get() = TerminalTheme.accent
    val accentBright get() = TerminalTheme.accentBright
    val accentDeep get() = TerminalTheme.accentDeep
    val onAccentDeep get() = TerminalTheme.onAccentDeep

    /**
     * Forwards to the enter-key glyph color, so changing that theme value also recolors content
     * drawn on accent fills.
     */
    val onAccent get() = TerminalTheme.enterGlyph

    val runningGreen get() = TerminalTheme.runningGreen
    val danger get() = TerminalTheme.danger

    // shape (geometry — not theme-dependent)
    val heroRadius = 14.dp
    val appTileRadius = 16.dp
    val chipRadius = 14.dp

    // sizing
    val contentMaxWidth = 720.dp

    /** Height of an app card on the home screen: a 240dp base multiplied by [scale]. */
    fun homeAppCardHeight(scale: Float): Dp = (240 * scale).dp
}
