package app.zendanix.ui.theme

import app.zendanix.settings.AppTheme

/** The [ThemeVariant] for a given [AppTheme], by light/dark. */
object ThemeCatalog {

    /** Dark-mode aurora gradient stops. */
    val auroraStops = listOf(
        0xFF4FD1B0, 0xFF6C8CFF, 0xFF9D6BFF, 0xFF35E0C8,
    )

    /** Light-mode aurora gradient stops. */
    val auroraStopsLight = listOf(
        0xFF2EAF96, 0xFF6E86F2, 0xFF9F7BE0, 0xFF27C4AD,
    )

    /** The dark and light variants of [theme]. */
    fun definition(theme: AppTheme): Pair<ThemeVariant, ThemeVariant> = when (theme) {
        // The when has no else branch, so every AppTheme value needs a pair here. In each pair the
        // dark variant comes first and the light one second.
        AppTheme.ZENDANIX -> ZendaNixDark to ZendaNixLight
        AppTheme.NORD -> NordDark to NordLight
        AppTheme.DRACULA -> DraculaDark to DraculaLight
        AppTheme.GRUVBOX -> GruvboxDark to GruvboxLight
        AppTheme.SOLARIZED -> SolarizedDark to SolarizedLight
        AppTheme.ONE_DARK -> OneDarkDark to OneDarkLight
        AppTheme.MONOKAI -> MonokaiDark to MonokaiLight
        AppTheme.ROSE_PINE -> RosePineDark to RosePineLight
        AppTheme.CYBER -> CyberDark to CyberLight
        AppTheme.AURORA -> AuroraDark to AuroraLight
    }

    /**
     * Light picks the second element of the pair and dark picks the first.
     */
    fun variant(theme: AppTheme, light: Boolean): ThemeVariant =
        if (light) definition(theme).second else definition(theme).first

    /** The built-in animation stops for [light]. */
    fun defaultAnimationStops(light: Boolean): List<Long> =
        if (light) auroraStopsLight else auroraStops
}
