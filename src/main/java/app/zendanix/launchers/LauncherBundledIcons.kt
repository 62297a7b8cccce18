package app.zendanix.launchers

/**
 * The launcher artwork bundled in the app's assets, by icon id. No launcher icons are bundled, so
 * it covers no id and the tiles keep their monogram and glyph fallbacks.
 */
object LauncherBundledIcons {
    val coveredIds: Set<String> = emptySet()

    /** The asset path of [iconId]'s art for a light or dark theme; null when it is not bundled. */
    fun assetPathFor(iconId: String, light: Boolean): String? =
        if (iconId in coveredIds) "launcher-icons/$iconId-${if (light) "light" else "dark"}.png" else null
}
