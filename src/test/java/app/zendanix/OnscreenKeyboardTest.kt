package app.zendanix

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.zendanix.clipboard.ClipboardAutoCapture
import app.zendanix.keyboard.TerminalKeyboardView
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.TerminalSessionManager
import app.zendanix.ui.terminal.TerminalScreen
import com.termux.terminal.TerminalSession
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The deck under the terminal, its clipboard panel and the hardware-keyboard notice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class OnscreenKeyboardTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Depth-first search from the decor view for the first TerminalKeyboardView; returns null when
     * no deck is attached.
     */
    private fun deck(v: View = compose.activity.window.decorView): TerminalKeyboardView? = when (v) {
        is TerminalKeyboardView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { deck(v.getChildAt(it)) }
        else -> null
    }

    /** Taps the deck key TalkBack reads as [label]. */
    private fun tapKey(label: String) {
        // Runs once Compose is idle, so the deck is laid out and its virtual key bounds are
        // current.
        compose.runOnIdle {
            val view = deck()!!
            val provider = view.accessibilityNodeProvider
            // Probes virtual ids 0 to 99 and skips ids with no node; first throws if no key in
            // that range has the label.
            val node = (0 until 100).asSequence().mapNotNull { provider.createAccessibilityNodeInfo(it) }
                .first { it.contentDescription == label }
            // Bounds are relative to the deck, which matches the coordinate space of
            // dispatchTouchEvent on that same view.
            val r = Rect().also { @Suppress("DEPRECATION") node.getBoundsInParent(it) }
            val t = SystemClock.uptimeMillis()
            // A down and an up at one point with one timestamp make a tap, with metaState 0 so no
            // modifier rides on the touch.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.exactCenterX(), r.exactCenterY(), 0))
            }
        }
    }

    @Test
    fun phoneCopyShowsInTheClipboardPanelAndPastesIntoTheSelectedSession() {
        val vm = TerminalViewModel(compose.activity.application)
        StandInRuntime.installReady(compose.activity.application)
        // The clip is set before composing, so ClipboardAutoCapture has a phone copy to show in
        // the panel.
        compose.activity.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("t", "echo copied"))
        compose.setContent {
            ClipboardAutoCapture()
            TerminalScreen(vm, defaultFontSize = 28)
        }
        try {
            vm.openLinuxShell {}
            // openLinuxShell completes asynchronously, and a non-null selectedId is the sign that
            // a session exists to paste into.
            until { vm.selectedId.value != null }
            tapKey("Clipboard")
            // Picking the entry pastes it and closes the panel, so the text no longer shows as a
            // node.
            compose.onNodeWithText("echo copied").performClick()
            compose.onNodeWithText("echo copied").assertDoesNotExist()
            tapKey("Enter")
            val session = TerminalSessionManager.sessions.value.single().terminal
            // shows compares whole trimmed rows, so the row holding "echo copied" does not match;
            // only the output row "copied" does.
            until { session.shows("copied") }
        } finally {
            TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }
        }
    }

    private fun until(condition: () -> Boolean) = compose.loopUntil(10, condition)

    /** Whether a row of the session's screen reads [text]. */
    private fun TerminalSession.shows(text: String) = emulator.let { e ->
        synchronized(e) { (0 until e.mRows).any { e.screen.getSelectedText(0, it, e.mColumns, it).trim() == text } }
    }

    @Test
    fun ctrlThenCFromTheDeckEndsARunningGuestProgram() {
        val vm = TerminalViewModel(compose.activity.application)
        StandInRuntime.installReady(compose.activity.application)
        compose.setContent { TerminalScreen(vm, defaultFontSize = 28) }
        try {
            vm.openLinuxShell {}
            until { vm.selectedId.value != null }
            val session = TerminalSessionManager.sessions.value.single().terminal
            // \r acts as Enter. The 30 s sleep keeps a foreground program running for the deck's
            // Ctrl+C to interrupt.
            session.write("echo sleep-started; sleep 30\r")
            until { session.shows("sleep-started") }
            // Two separate taps, Ctrl then c, so the test relies on the deck applying Ctrl to the
            // next key.
            tapKey("Ctrl")
            tapKey("c")
            // Typed at once, but the shell reads it only after the sleep ends, so "next" showing
            // in time means the sleep was cut short.
            session.write("echo next\r")
            // Well before the sleep's 30 s.
            until { session.shows("next") }
        } finally {
            TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }
        }
    }

    @Test
    fun attachedKeyboardHidesTheDeckAndItsNoticeGoesAfterItsDelay() {
        // The view model asks this lambda whether a hardware keyboard is attached, so flipping the
        // local var changes its answer without a real device.
        var attached = false
        val vm = ExternalKeyboardViewModel(compose.activity.application) { attached }
        compose.setContent {
            Column {
                ExternalKeyboardNoticeHost(vm)
                TerminalKeyboardHost(vm, true, Modifier.testTag("deck"))
            }
        }
        compose.onNodeWithTag("deck").assertExists()
        attached = true
        // Fires the input-device callback with an arbitrary id; the lambda now answers attached.
        vm.inputDeviceListener.onInputDeviceAdded(7)
        // Advances the main looper 500 ms, so work the callback posted runs before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onNodeWithTag("deck").assertDoesNotExist()
        compose.onNodeWithText("Hardware keyboard connected").assertExists()
        // Moves the Compose clock past the notice's display time, so it is gone at the next check.
        compose.mainClock.advanceTimeBy(4_600)
        compose.onNodeWithText("Hardware keyboard connected").assertDoesNotExist()
    }
}
