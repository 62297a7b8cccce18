package app.zendanix.gui

/** One guest key event: an evdev code and whether it is now pressed. */
data class GuestKey(val code: Int, val pressed: Boolean)
