package app.zendanix.gui

/**
 * One desktop-entry application found in the guest rootfs: a display [name], an
 * executable [command] with its `%`-field codes removed, an optional [iconName],
 * whether it runs in a [terminal], and whether it is a [settings] entry.
 */
data class DesktopApp(
    val id: String,
    val name: String,
    val command: String,
    val iconName: String?,
    val terminal: Boolean,
    val settings: Boolean = false,
)
