/*
 * Turns stored setting strings into appearance enums and decides whether a theme mode renders
 * dark. Each parser matches exact, case-sensitive names and falls back to a fixed default for null
 * or unknown input.
 */
package app.zendanix.settings

internal fun parseAppearanceMotion(raw: String?): AppearanceMotion = when (raw) {
    "STATIC" -> AppearanceMotion.STATIC
    "ANIMATED" -> AppearanceMotion.ANIMATED
    else -> AppearanceMotion.ANIMATED
}

/**
 * Null or unrecognized values also resolve to DARK, so LIGHT is chosen only by an exact match.
 */
internal fun parseThemeMode(raw: String?): ThemeMode = when (raw) {
    "SYSTEM" -> ThemeMode.SYSTEM
    "DARK" -> ThemeMode.DARK
    "LIGHT" -> ThemeMode.LIGHT
    // AMOLED maps to DARK
    "AMOLED" -> ThemeMode.DARK
    else -> ThemeMode.DARK
}

internal fun parseAppTheme(raw: String?): AppTheme =
    AppTheme.entries.firstOrNull { it.name == raw } ?: AppTheme.AURORA

/** Resolves whether the effective UI mode is dark, given the selected mode
 *  and the system fallback. */
fun themeModeIsDark(mode: ThemeMode, systemInDark: Boolean): Boolean = when (mode) {
    // Only SYSTEM consults the caller's flag; the other modes ignore it.
    ThemeMode.SYSTEM -> systemInDark
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

internal fun parseTextScale(raw: String?): TextScale =
    TextScale.entries.firstOrNull { it.name == raw } ?: TextScale.SMALL

internal fun parseIconSize(raw: String?): IconSize =
    IconSize.entries.firstOrNull { it.name == raw } ?: IconSize.SMALL

/**
 * Unlike text and icon size, unmatched input here falls back to the largest card size.
 */
internal fun parseCardSize(raw: String?): CardSize =
    CardSize.entries.firstOrNull { it.name == raw } ?: CardSize.LARGE

internal fun parseIconColumns(raw: String?): IconColumns =
    IconColumns.entries.firstOrNull { it.name == raw } ?: IconColumns.FOUR
