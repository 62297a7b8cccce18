package app.zendanix.gui

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Feel of the virtual trackpad: turns finger movement on the pad into cursor positions and
 * wheel notches on the guest desktop.
 */
class DesktopTrackpad(
    x: Int = 512,
    y: Int = 320,
    private val guestWidth: Int = 1024,
    private val guestHeight: Int = 640,
) {
    /**
     * Clamped to 0 until size - 1, so a 1024-wide guest keeps x in 0..1023.
     */
    var x: Int = x.coerceIn(0, guestWidth - 1)
        private set
    var y: Int = y.coerceIn(0, guestHeight - 1)
        private set

    // Remainders below one guest pixel, carried to the next event. Without this a slow
    // drag loses everything to rounding and the cursor appears to stick.
    private var carryX = 0f
    private var carryY = 0f
    private var scrollCarry = 0f

    val point: DesktopPresentation.TouchPoint get() = DesktopPresentation.TouchPoint(x, y)

    /**
     * Move by a surface-space delta, scaled to guest pixels.
     */
    fun moveBy(
        dx: Float,
        dy: Float,
        surfaceWidth: Int,
        surfaceHeight: Int,
    ): DesktopPresentation.TouchPoint {
        // A zero or negative surface would divide by zero; the cursor and carry stay as they are.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return point
        // Example: dx 1 on a 4096-wide surface with a 1024 guest is 0.25 px. Four such events add
        // up to one pixel through carryX.
        val scaledX = dx * guestWidth / surfaceWidth + carryX
        val scaledY = dy * guestHeight / surfaceHeight + carryY
        val moveX = scaledX.roundToInt()
        val moveY = scaledY.roundToInt()
        carryX = scaledX - moveX
        carryY = scaledY - moveY
        x = (x + moveX).coerceIn(0, guestWidth - 1)
        y = (y + moveY).coerceIn(0, guestHeight - 1)
        return point
    }

    fun placeAt(x: Int, y: Int) {
        this.x = x.coerceIn(0, guestWidth - 1)
        this.y = y.coerceIn(0, guestHeight - 1)
        // Absolute placement drops old fractions so they can't nudge the cursor after the jump.
        carryX = 0f
        carryY = 0f
    }

    /**
     * Turn a vertical swipe into whole wheel notches, keeping the fraction for the next swipe.
     */
    fun notchesFor(dragUp: Float): Int {
        scrollCarry += dragUp / NOTCH_PX
        // toInt truncates toward zero, so the kept fraction has the swipe's sign. A 100 px swipe
        // is 2.5, which gives 2 notches and keeps 0.5. A -60 px swipe gives -1 and keeps -0.5.
        val whole = scrollCarry.toInt()
        if (whole != 0) scrollCarry -= whole
        return whole
    }

    /**
     * The tolerance ignores float residue left after subtracting whole notches.
     */
    fun hasPendingScroll(): Boolean = abs(scrollCarry) >= 0.0001f

    companion object {
        /** Finger travel on the pad per wheel notch. */
        const val NOTCH_PX = 40f
    }
}
