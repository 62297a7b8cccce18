package app.zendanix.gui

import android.view.MotionEvent

/** A real mouse on the desktop: its buttons as guest evdev buttons and its wheel as guest notches. */
object DesktopMouse {
    /** Turns wheel amounts into whole notches, keeping the fraction for the next event. */
    class WheelCarry {
        private var carry = 0f

        fun take(amount: Float): Int {
            carry += amount
            val whole = carry.toInt()
            carry -= whole
            return whole
        }
    }

    /** The buttons that went down or up between two `MotionEvent.buttonState` values: (button, pressed). */
    fun buttonChanges(old: Int, new: Int): List<Pair<Int, Boolean>> {
        val changed = old xor new
        return (0 until Int.SIZE_BITS).map { 1 shl it }.filter { changed and it != 0 }.map { it to (new and it != 0) }
    }

    /** BTN_LEFT, BTN_RIGHT, BTN_MIDDLE for Android's primary, secondary and tertiary buttons. */
    fun evdevFor(androidButton: Int): Int? = when (androidButton) {
        MotionEvent.BUTTON_PRIMARY -> InputClient.BTN_LEFT
        MotionEvent.BUTTON_SECONDARY -> InputClient.BTN_RIGHT
        MotionEvent.BUTTON_TERTIARY -> InputClient.BTN_MIDDLE
        else -> null
    }

    /** Android's wheel is positive away from the user (up); the guest's vertical axis is positive down. */
    fun guestVerticalNotches(axis: Float): Float = -axis
}
