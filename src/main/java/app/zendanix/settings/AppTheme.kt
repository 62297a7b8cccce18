package app.zendanix.settings

/**
 * The built-in themes, persisted by [name] (see [parseAppTheme]). [aurora] marks the themes whose
 * backdrop animates; each entry has a dark/light pair in ThemeCatalog.
 */
enum class AppTheme(val label: String, val aurora: Boolean = false) {
    ZENDANIX("ZendaNix"),
    NORD("Nord"),
    DRACULA("Dracula"),
    GRUVBOX("Gruvbox"),
    SOLARIZED("Solarized"),
    ONE_DARK("One Dark"),
    MONOKAI("Monokai"),
    ROSE_PINE("Rosé Pine"),
    CYBER("Cyber"),
    AURORA("Aurora", aurora = true),
}
