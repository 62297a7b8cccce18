package app.zendanix.gui

/**
 * A toplevel window in the desktop session.
 *
 * [label] is what to show on the switcher button. Apps that set a title get their title;
 * otherwise the last part of the app id is the next best thing, and never a blank button.
 */
data class DesktopWindow(val id: Int, val focused: Boolean, val appId: String, val title: String) {
    /**
     * A whitespace-only title counts as no title.
     */
    val label: String
        get() = title.trim().takeIf { it.isNotEmpty() } ?: appName

    /**
     * A blank id, or one ending in a dot, gives "Window".
     */
    val appName: String
        get() = appId.trim().substringAfterLast('.').ifEmpty { "Window" }
}
