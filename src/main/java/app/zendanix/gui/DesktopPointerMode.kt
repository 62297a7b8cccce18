package app.zendanix.gui

/** How touches on the Linux desktop surface drive the guest pointer; stored by name. */
enum class DesktopPointerMode(val label: String, val description: String) {
    TOUCH("Touch", "The pointer follows your finger: tap to click, drag to press and move, hold to right-click."),
    TRACKPAD("Trackpad", "Drag to move the cursor, tap to click, two-finger tap or hold to right-click, two-finger drag to scroll."),
}
