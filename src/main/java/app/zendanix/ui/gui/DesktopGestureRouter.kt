package app.zendanix.ui.gui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent

import app.zendanix.gui.DesktopPointerMode
import app.zendanix.gui.DesktopPresentation
import app.zendanix.gui.DesktopSessionController
import app.zendanix.gui.DesktopTrackpad
import app.zendanix.gui.InputClient

/**
 * Routes one touch event to the guest per the active [DesktopPointerMode].
 *
 * TRACKPAD: 1-finger drag moves a virtual cursor (+ tap-drag to hold a
 * button for window moves), 1-finger tap = left click, 2-finger tap =
 * right click, 1-finger long-hold = right click AT THE POINTER, 2-finger
 * drag = scroll.
 * TOUCH: finger = pointer at the finger (tap = click, drag = press+move),
 * long-hold = right click, 2-finger drag = scroll.
 *
 * Every gesture exit path releases a held button (drag / right-click) so
 * the guest never keeps a phantom press.
 */
internal class DesktopGestureRouter(
    private val desktop: DesktopSessionController,
    private val touchSlop: Float,
    private val guest: DesktopPresentation.GuestSize,
    private val tapTimeoutMs: Long = 320L,
    private val longPressMs: Long = 450L,
    private val doubleTapMs: Long = 300L,
) {
    /** Trackpad cursor + sensitivity, guest-space. */
    val trackpad: DesktopTrackpad =
        DesktopTrackpad(
            x = guest.width / 2,
            y = guest.height / 2,
            guestWidth = guest.width,
            guestHeight = guest.height,
        )

    /** Fired on DOWN before mapping. */
    var onTouchDown: () -> Unit = {}

    /**
     * Long-press runnables are posted to the main looper, and they read and write the same gesture
     * fields that onTouch updates.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Single-finger state.
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var downTime = 0L
    private var moved = false
    private var dragging = false
    private var tapDrag = false
    private var lastTapUpTime = 0L

    // Multi-finger + flags.
    private var twoFingers = false
    private var maxPointers = 1
    private var scrolled = false
    private var rightFired = false
    private var lastFocalY = 0f

    // TOUCH mode state: finger position mapped DOWN so a long-hold (which
    // fires without movement) still clicks exactly where the finger rests.
    private var touchDown = DesktopPresentation.TouchPoint(0, 0)
    private var touchPressed = false

    // Pending long-press runnable, if any.
    private var longPress: Runnable? = null

    /**
     * Route one touch event. [inputReady] false consumes the gesture
     * without acting.
     */
    fun onTouch(
        event: MotionEvent,
        mode: DesktopPointerMode,
        surfaceWidth: Int,
        surfaceHeight: Int,
        inputReady: Boolean,
    ) {
        // Returns before DOWN resets any state, so this event sends nothing and leaves the
        // previous gesture's fields as they were.
        if (!inputReady) return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onTouchDown()
                downTime = SystemClock.uptimeMillis()
                downX = event.x
                downY = event.y
                lastX = event.x
                lastY = event.y
                moved = false
                scrolled = false
                dragging = false
                twoFingers = false
                maxPointers = 1
                rightFired = false
                when (mode) {
                    DesktopPointerMode.TOUCH -> beginTouch(event, surfaceWidth, surfaceHeight)
                    DesktopPointerMode.TRACKPAD -> {
                        // Example: a tap released at 1000 ms followed by DOWN at 1200 ms gives 200
                        // < 300, so this becomes a tap-drag. lastTapUpTime is only stamped by a
                        // trackpad left click.
                        tapDrag = (downTime - lastTapUpTime) < doubleTapMs
                        armLongPress()
                    }
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                cancelLongPress()
                twoFingers = true
                // Within a gesture maxPointers only rises, and only DOWN resets it. A two-finger
                // tap therefore still counts after one finger lifts first.
                maxPointers =
                    kotlin.math.max(
                        maxPointers,
                        2,
                    )
                // Seeds the focal point so the first scroll MOVE yields a zero delta instead of a
                // jump.
                lastFocalY = focalY(event)
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // Track the surviving pointer so the next MOVE's delta is
                // sane after one of two fingers lifts.
                lastFocalY = focalY(event, excluding = event.actionIndex)
                // pointerCount still includes the lifting finger, so subtracting 1 gives the count
                // left after this lift.
                if (event.pointerCount - 1 < 2) {
                    twoFingers = false
                    // With two pointers, the survivor is whichever index did not lift. lastX/lastY
                    // are re-seeded from it so the next single-finger delta starts at zero.
                    val remaining = if (event.actionIndex == 0) 1 else 0
                    if (remaining < event.pointerCount) {
                        lastX = event.getX(remaining)
                        lastY = event.getY(remaining)
                    }
                }
            }

            MotionEvent.ACTION_MOVE ->
                when (mode) {
                    DesktopPointerMode.TOUCH -> {
                        // A 2-finger gesture that has not started a press
                        // scrolls; a lone finger left over from it does
                        // nothing. Once the primary finger has already
                        // landed a click, a stray second contact must not
                        // retarget an in-progress press or drag.
                        if (!touchPressed && !rightFired && maxPointers >= 2) {
                            if (event.pointerCount >= 2) {
                                scrollByFocus(event)
                            }
                        } else {
                            moveTouch(event, surfaceWidth, surfaceHeight)
                        }
                    }

                    DesktopPointerMode.TRACKPAD -> {
                        if (twoFingers || event.pointerCount >= 2) {
                            scrollByFocus(event)
                        } else {
                            val ddx = event.x - lastX
                            val ddy = event.y - lastY
                            lastX = event.x
                            lastY = event.y
                            // Slop is measured from the DOWN point, not per move, so slow drifting
                            // still counts as movement.
                            if (!moved && hypot(event.x - downX, event.y - downY) > touchSlop) {
                                moved = true
                                cancelLongPress()
                                // If a long-hold right click already fired, crossing the slop
                                // afterwards must not also press the left button.
                                if (tapDrag && !rightFired) {
                                    // Tap-drag = hold the button and move
                                    // (window drags).
                                    val start = trackpad.point
                                    desktop.sendPointer(start.x, start.y, down = true)
                                    dragging = true
                                }
                            }
                            val p = trackpad.moveBy(ddx, ddy, surfaceWidth, surfaceHeight)
                            desktop.sendPointerMove(p.x, p.y)
                        }
                    }
                }

            MotionEvent.ACTION_UP -> {
                cancelLongPress()
                val duration = SystemClock.uptimeMillis() - downTime
                when (mode) {
                    DesktopPointerMode.TOUCH -> endTouch(event, surfaceWidth, surfaceHeight)
                    DesktopPointerMode.TRACKPAD -> {
                        // After a long-hold right click, UP sends nothing more.
                        val didRightClick = rightFired
                        rightFired = false
                        if (!didRightClick) {
                            when {
                                // Order matters here: a two-finger tap is checked before the drag
                                // release, and both before the plain tap. A scroll of 1 px or more,
                                // or a held tap-drag, blocks the right click.
                                maxPointers >= 2 && !scrolled && !dragging && duration < tapTimeoutMs -> rightClick()
                                dragging -> {
                                    dragging = false
                                    desktop.sendPointerButton(down = false)
                                }

                                !moved && duration < tapTimeoutMs -> {
                                    leftClick()
                                    // This stamp is what the next DOWN compares against
                                    // doubleTapMs to start a tap-drag.
                                    lastTapUpTime = SystemClock.uptimeMillis()
                                }
                                // else: a drag already streamed its motion.
                            }
                        }
                    }
                }
            }

            // Cancel never clicks; it only releases a press that is still held.
            MotionEvent.ACTION_CANCEL -> {
                cancelLongPress()
                rightFired = false
                when (mode) {
                    DesktopPointerMode.TOUCH ->
                        if (touchPressed) {
                            // Lift so the guest never keeps a phantom press.
                            touchPressed = false
                            val p = mapped(event, surfaceWidth, surfaceHeight)
                            desktop.sendPointer(p.x, p.y, down = false)
                        }
                    DesktopPointerMode.TRACKPAD -> if (dragging) {
                        dragging = false
                        desktop.sendPointerButton(down = false)
                    }
                }
            }
        }
    }

    // --- TOUCH mode ---

    private fun mapped(
        event: MotionEvent,
        surfaceWidth: Int,
        surfaceHeight: Int,
    ): DesktopPresentation.TouchPoint =
        DesktopPresentation.mapTouchToGuest(
            event.x,
            event.y,
            surfaceWidth,
            surfaceHeight,
            guest.width,
            guest.height,
        )

    private fun beginTouch(
        event: MotionEvent,
        surfaceWidth: Int,
        surfaceHeight: Int,
    ) {
        touchPressed = false
        // Mapped once at DOWN. Both a long-hold and a plain tap act at this point, not at where
        // the finger lifts.
        touchDown = mapped(event, surfaceWidth, surfaceHeight)
        // Move the pointer AT the finger so a long-hold right click (which
        // fires without movement) lands exactly where the finger rests.
        desktop.sendPointer(touchDown.x, touchDown.y, down = null)
        cancelLongPress()
        val run =
            Runnable {
                // The right click fires only if no drag press has begun and no second finger has
                // landed.
                if (!touchPressed && !twoFingers) {
                    rightFired = true
                    desktop.sendPointer(touchDown.x, touchDown.y, down = null)
                    desktop.sendPointerButton(down = true, button = InputClient.BTN_RIGHT)
                    desktop.sendPointerButton(down = false, button = InputClient.BTN_RIGHT)
                }
            }
        longPress = run
        handler.postDelayed(run, longPressMs)
    }

    private fun moveTouch(
        event: MotionEvent,
        surfaceWidth: Int,
        surfaceHeight: Int,
    ) {
        // Once a long-hold right click has fired, motion is ignored until the next DOWN.
        if (rightFired) return
        if (!touchPressed) {
            // Press only once the finger crosses the slop (a tap holds no
            // button; a drag does).
            if (hypot(event.x - downX, event.y - downY) <= touchSlop) return
            cancelLongPress()
            touchPressed = true
            // The press goes at the DOWN point, so the drag starts where the finger landed, not
            // where it crossed the slop.
            desktop.sendPointer(touchDown.x, touchDown.y, down = true)
        }
        val p = mapped(event, surfaceWidth, surfaceHeight)
        desktop.sendPointer(p.x, p.y, down = null)
    }

    private fun endTouch(
        event: MotionEvent,
        surfaceWidth: Int,
        surfaceHeight: Int,
    ) {
        cancelLongPress()
        // The long-hold already clicked, so lifting sends nothing.
        if (rightFired) {
            rightFired = false
            return
        }
        if (touchPressed) {
            // Drag/long-press release: lift at the final finger position.
            touchPressed = false
            val p = mapped(event, surfaceWidth, surfaceHeight)
            desktop.sendPointer(p.x, p.y, down = false)
        } else if (maxPointers < 2) {
            // A plain tap that never crossed the slop: press + release at
            // the touched point (multi-finger taps/scrolls already acted).
            desktop.sendPointer(touchDown.x, touchDown.y, down = true)
            desktop.sendPointer(touchDown.x, touchDown.y, down = false)
        }
    }

    // --- click helpers (shared) ---

    private fun leftClick() {
        // Presses through sendPointer at the cursor, then releases through sendPointerButton with
        // its default button.
        val p = trackpad.point
        desktop.sendPointer(p.x, p.y, down = true)
        desktop.sendPointerButton(down = false)
    }

    private fun rightClick() {
        // Move AT the pointer first — the guest's right-click target.
        val p = trackpad.point
        desktop.sendPointer(p.x, p.y, down = null)
        desktop.sendPointerButton(down = true, button = InputClient.BTN_RIGHT)
        desktop.sendPointerButton(down = false, button = InputClient.BTN_RIGHT)
    }

    private fun armLongPress() {
        cancelLongPress()
        val run =
            Runnable {
                // The trackpad long-hold fires only while the finger is inside the slop and alone.
                if (!moved && !twoFingers) {
                    rightFired = true
                    rightClick()
                }
            }
        longPress = run
        handler.postDelayed(run, longPressMs)
    }

    private fun cancelLongPress() {
        // Removes only this router's pending runnable.
        longPress?.let { handler.removeCallbacks(it) }
        longPress = null
    }

    private fun scrollByFocus(event: MotionEvent) {
        val focal = focalY(event)
        // dy is last minus current, so fingers moving up give a positive value. Example: 500 then
        // 470 gives dy = 30.
        val dy = lastFocalY - focal
        lastFocalY = focal
        // Sub-pixel jitter does not mark the gesture as scrolled, so a two-finger tap can still
        // right-click.
        if (kotlin.math.abs(dy) >= 1f) scrolled = true
        desktop.sendScroll(trackpad.notchesFor(dy))
    }

    private fun focalY(
        event: MotionEvent,
        excluding: Int = -1,
    ): Float {
        var sum = 0f
        var n = 0
        for (i in 0 until event.pointerCount) {
            if (i == excluding) continue
            sum += event.getY(i)
            n++
        }
        // Averages y over the counted pointers. Example: 100 and 300 give 200; excluding index 0
        // gives 300. With no pointers counted it returns lastFocalY, which makes the delta zero.
        return if (n > 0) sum / n else lastFocalY
    }

    private fun hypot(
        dx: Float,
        dy: Float,
    ): Float = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
}
