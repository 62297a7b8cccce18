/*
 * Drives a TerminalKeyboardView in a Robolectric activity. Keys are found through its
 * accessibility node provider and pressed with raw MotionEvents at their centres. A
 * TerminalKeyDispatcher sharing the view's KeyboardState appends output to sent. The main looper
 * is paused, so idling it for a duration is what lets repeat and long-press timers fire between
 * down and up.
 */
package app.zendanix.keyboard

import android.app.Activity
import android.graphics.PointF
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import app.zendanix.gui.DesktopKeyboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The deck view's touch handling, with key output going to a fake session sink. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TerminalKeyboardViewTest {
    private val sent = StringBuilder()
    private val state = KeyboardState()
    private lateinit var view: TerminalKeyboardView

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = TerminalKeyboardView(activity)
        view.dispatcher = TerminalKeyDispatcher(state) { sent.append(it) }
        view.keyboardState = state
        activity.setContentView(view)
        // One looper run lets layout finish, so key bounds exist before any lookup.
        idle(Duration.ZERO)
    }

    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /** The centre of the key TalkBack reads as [label]. */
    private fun key(label: String): PointF {
        val provider = view.accessibilityNodeProvider
        for (id in 0 until 100) {
            // Virtual ids are tried from 0 upward; a null node ends the search, and a label not
            // found fails the test.
            val node = provider.createAccessibilityNodeInfo(id) ?: break
            if (node.contentDescription == label) {
                val r = Rect().also { @Suppress("DEPRECATION") node.getBoundsInParent(it) }
                return PointF(r.exactCenterX(), r.exactCenterY())
            }
        }
        error("no key $label")
    }

    private fun touch(action: Int, p: PointF, down: Long) {
        // Down and up share the down time, so the view reads them as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0))
    }

    private fun hold(label: String, ms: Long) {
        val p = key(label)
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, p, down)
        idle(Duration.ofMillis(ms))
        touch(MotionEvent.ACTION_UP, p, down)
    }

    private fun tap(vararg labels: String) = labels.forEach { hold(it, 0) }

    @Test
    fun tappedKeysReachTheSessionAndCtrlThenCSendsEtx() {
        tap("l", "s", "Enter")
        assertEquals("ls\r", sent.toString())
        sent.clear()
        tap("Ctrl", "c", "c")
        assertEquals("\u0003c", sent.toString())
        sent.clear()
        // Two taps lock Shift until a third; Alt prefixes ESC.
        tap("Shift", "Shift", "a", "b", "Shift", "Alt", "←")
        assertEquals("AB\u001b[1;3D", sent.toString())
    }

    @Test
    fun heldKeyRepeatsAndLongPressSendsOnlyItsHoldAction() {
        hold("⌫", 1000)
        // The press plus repeats at 350, 410, … 950 ms.
        assertEquals("\u007f".repeat(12), sent.toString())
        sent.clear()
        hold("1", 500)
        // Held past the long-press time, 1 sends only its hold sequence and no digit; a plain tap
        // below still sends 1.
        assertEquals("\u001bOP", sent.toString())
        sent.clear()
        tap("1")
        assertEquals("1", sent.toString())
    }

    @Test
    fun pageKeySwitchesBetweenLettersAndSymbols() {
        // The first toggle tap shows the symbols page, whose ~/ key sends both characters; the
        // second tap brings the letters back.
        tap(DEFAULT_ALT_TOGGLE, "{", "~/")
        assertEquals("{~/", sent.toString())
        tap(DEFAULT_ALT_TOGGLE, "q")
        assertEquals("{~/q", sent.toString())
    }

    @Test
    fun whileTheDesktopHandlerIsSetKeysGoToItAsKeyEvents() {
        val events = mutableListOf<KeyEvent>()
        DesktopKeyboard.setHandler { events += it; true }
        try {
            tap("Ctrl", "c")
        } finally {
            // The handler is global, so it is cleared even when the taps throw.
            DesktopKeyboard.setHandler(null)
        }
        assertEquals("", sent.toString())
        // Nothing reaches the dispatcher, and the deck's one-shot Ctrl arrives as Ctrl meta state
        // on the C key's down event.
        assertTrue(events.single { it.action == KeyEvent.ACTION_DOWN && it.keyCode == KeyEvent.KEYCODE_C }.isCtrlPressed)
    }
}
