/*
 * Maps each mouse event from surface coordinates to guest coordinates and sends it as an absolute
 * pointer move. It then compares the Android button bitmask with the last one forwarded, so only
 * press and release changes reach the guest. Scroll axes become vertical and horizontal notches,
 * each passed through its own WheelCarry. The buttons field and the two carries are the only state
 * kept between events. isMouse tells mouse-sourced events apart by tool type or input source.
 */
package app.zendanix.ui.gui

import android.view.InputDevice
import android.view.MotionEvent

import app.zendanix.gui.DesktopMouse
import app.zendanix.gui.DesktopPresentation
import app.zendanix.gui.DesktopSessionController
import app.zendanix.gui.InputClient

/**
 * Mouse passthrough for the desktop view: a real mouse / trackpad
 * bypasses the touch gesture matrix entirely — motion is sent as
 * absolute guest pointer-moves and clicks/scroll are forwarded as guest
 * buttons and scroll notches.
 */
internal class DesktopMouseRouter(
    private val desktop: DesktopSessionController,
    private val guest: DesktopPresentation.GuestSize,
) {
    /**
     * Last Android button bitmask forwarded. It starts at 0, meaning no button is held.
     */
    private var buttons = 0
    /**
     * There is one carry per axis, kept across events, so the two axes never share a remainder.
     */
    private val vertical = DesktopMouse.WheelCarry()
    private val horizontal = DesktopMouse.WheelCarry()

    /**
     * Route a mouse-sourced event. Always returns true (consumed). A
     * mouse move without a button held is a hover — the guest cursor
     * follows it either way (absolute pointer).
     */
    fun onEvent(
        event: MotionEvent,
        surfaceWidth: Int,
        surfaceHeight: Int,
        inputReady: Boolean,
    ): Boolean {
        // When input is not ready, nothing is sent and buttons stays unchanged, yet the event is
        // still reported as consumed.
        if (!inputReady) return true
        val point =
            DesktopPresentation.mapTouchToGuest(
                event.x,
                event.y,
                surfaceWidth,
                surfaceHeight,
                guest.width,
                guest.height,
            )
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_HOVER_MOVE,
            MotionEvent.ACTION_BUTTON_PRESS,
            MotionEvent.ACTION_BUTTON_RELEASE,
            -> {
                // The move is sent before any button change, so a press lands at the new position.
                desktop.sendPointer(point.x, point.y, down = null)
                // UP and CANCEL force 0, so every held button is released. For example, buttons =
                // 1 followed by CANCEL gives a release for that button.
                val newState =
                    if (event.actionMasked ==
                        MotionEvent.ACTION_UP ||
                        event.actionMasked == MotionEvent.ACTION_CANCEL
                    ) {
                        0
                    } else {
                        event.buttonState
                    }
                for ((androidButton, pressed) in DesktopMouse.buttonChanges(buttons, newState)) {
                    // Buttons with no evdev mapping send nothing, but they are still recorded in
                    // buttons below.
                    DesktopMouse.evdevFor(androidButton)?.let {
                        desktop.sendPointerButton(down = pressed, button = it)
                    }
                }
                buttons = newState
            }
            // Entering or leaving the view sends nothing to the guest.
            MotionEvent.ACTION_HOVER_ENTER,
            MotionEvent.ACTION_HOVER_EXIT,
            -> Unit
            MotionEvent.ACTION_SCROLL -> {
                desktop.sendPointer(point.x, point.y, down = null)
                // The vertical value goes through guestVerticalNotches before the carry. The
                // horizontal value reaches its carry unconverted.
                desktop.sendScroll(
                    vertical.take(
                        DesktopMouse.guestVerticalNotches(event.getAxisValue(MotionEvent.AXIS_VSCROLL)),
                    ),
                )
                desktop.sendScroll(
                    horizontal.take(event.getAxisValue(MotionEvent.AXIS_HSCROLL)),
                    axis = InputClient.AXIS_HORIZONTAL,
                )
            }
        }
        return true
    }

    companion object {
        /**
         * Only pointer 0's tool type is checked. Otherwise the source must contain every bit of
         * SOURCE_MOUSE.
         */
        fun isMouse(event: MotionEvent): Boolean =
            event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE ||
                (event.source and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE
    }
}
