/*
 * Drives the Linux desktop end to end under Robolectric, from Home's tile and the readiness page
 * down to Settings. The process-wide DesktopSessionController is reset before each test. The tests
 * then poll its phase, input and frame counters while files in the guest rootfs stand in for the
 * guest side: witness files for installed packages, .desktop entries, the input log the session
 * writes, and the dock-request file that asks it to stop. Host processes are found through /proc,
 * so the test can check that stopping the session ends them.
 */
package app.zendanix.ui.gui

import android.app.Application
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.zendanix.SettingsViewModel
import app.zendanix.TerminalViewModel
import app.zendanix.ZendaNixRoot
import app.zendanix.gui.DesktopAgentControl
import app.zendanix.gui.DesktopKeyboard
import app.zendanix.gui.DesktopSessionController
import app.zendanix.gui.GuestDesktopSession
import app.zendanix.gui.GuestDesktopStack
import app.zendanix.runtime.GuestEngines
import app.zendanix.runtime.RuntimeManager
import app.zendanix.stubs.StandInRuntime
import app.zendanix.stubs.UnixSocketStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Linux desktop behind the gate: Home's tile, a session with the session stand-in, the readiness page, the self-test and Settings. */
@RunWith(RobolectricTestRunner::class)
class LinuxDesktopTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun freshController() {
        // The controller is process-wide; each test's app has its own rootfs.
        DesktopSessionController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Installed again before every test, after the controller reset, so each test's controller
        // starts with it in place.
        UnixSocketStandIn.install()
    }

    /** The host pids running the desktop session stand-in. */
    private fun sessionPids() = File("/proc").listFiles()!!.filter { dir ->
        runCatching { "session-desktop" in File(dir, "cmdline").readText() }.getOrDefault(false)
    }.mapNotNull { it.name.toLongOrNull() }.toSet()

    /**
     * Checks the condition, then lets Compose settle and sleeps 50 ms, repeating until the
     * condition holds. After 60 s the check fails with the controller's phase, start error and log
     * tail in its message, so a timeout shows how far the session got.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                DesktopSessionController.forContext(app).run { "not met in 60 s: $phase $startError $logTail" }
            }
            rule.waitForIdle()
            Thread.sleep(50)
        }
    }

    /** The first view of [type] in [view]'s tree: the desktop's stage, the self-test's surface. */
    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /**
     * Builds a one-pointer mouse ACTION_SCROLL event at (10, 10) carrying the amount on
     * AXIS_VSCROLL. Scroll events are generic motion events, not touch events, so it goes through
     * dispatchGenericMotionEvent.
     */
    private fun wheel(view: View, amount: Float) {
        val t = SystemClock.uptimeMillis()
        val props = arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = 10f; y = 10f; setAxisValue(MotionEvent.AXIS_VSCROLL, amount) })
        view.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0))
    }

    @Test
    fun desktopSessionFromHome() {
        // Runs before the controller is fetched on the next line, so the controller is created
        // after this set-up.
        StandInRuntime.installReady(app)
        val desktop = DesktopSessionController.forContext(app)
        val rootfs = desktop.rootfs
        // The desktop's packages (apt needs the network) and two apps, put in the guest.
        (GuestDesktopStack.REQUIREMENTS + GuestDesktopStack.OPTIONAL_REQUIREMENTS).forEach {
            // Only the presence of each witness path is set up, as an empty file. The parent
            // directories are created first because the rootfs starts without them.
            File(rootfs, it.witness).apply { parentFile!!.mkdirs() }.writeText("")
        }
        File(rootfs, "usr/share/applications").mkdirs()
        for (name in listOf("Editor", "Browser")) {
            // The lowercased name serves as both the file name and the Exec command. The Name
            // field keeps the capitalised form that the application list is expected to show
            // later.
            File(rootfs, "usr/share/applications/${name.lowercase()}.desktop")
                .writeText("[Desktop Entry]\nType=Application\nName=$name\nExec=${name.lowercase()} %U\n")
        }
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, {}) }
        // Session processes from before the click are recorded, so that the later subtraction
        // leaves only those this test's session started.
        val before = sessionPids()

        rule.onNodeWithText("Linux desktop").performScrollTo().performClick()
        // Waits until the click has actually been handled, whether the start is in flight, the
        // phase has moved, or an error was recorded. Without the wait, the next assertion could
        // pass before any start was attempted.
        until { desktop.startInFlight || desktop.phase != GuestDesktopSession.Phase.Idle || desktop.startError != null }
        assertEquals(null, desktop.startError)
        rule.onNodeWithContentDescription("Show applications").performClick()
        // Requires at least two frames, not just a connection, so the stage has been updated more
        // than once before input is sent.
        until { desktop.phase == GuestDesktopSession.Phase.Running && desktop.inputConnected && desktop.framesReceived > 1 }
        rule.onNodeWithText("Editor").assertExists()
        rule.onNodeWithText("Browser").assertExists()

        // A tap at the stage's centre, two half notches of a mouse wheel, and two keys.
        val view = find(rule.activity.window.decorView, TextureView::class.java)!!
        rule.runOnUiThread {
            val t = SystemClock.uptimeMillis()
            // A down and an up at the view's centre, 40 ms apart, with a single pointer.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, 0))
            wheel(view, 0.5f)
            wheel(view, 0.5f)
            for (key in listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B)) {
                DesktopKeyboard.dispatch(KeyEvent(KeyEvent.ACTION_DOWN, key))
                DesktopKeyboard.dispatch(KeyEvent(KeyEvent.ACTION_UP, key))
            }
        }
        val log = File(rootfs, "var/lib/zendanix/gui/input.log")
        // The tap is expected at the guest's centre whatever the view's size, using integer
        // halves. For example, a 1280×720 guest gives "1 640 360 0".
        val centre = "1 ${desktop.guestSize.width / 2} ${desktop.guestSize.height / 2} 0"
        // The expected lines follow the order in which the events were sent: the tap, one wheel
        // line, then a down and an up line for each key. The list holds a single wheel line for
        // both half notches.
        val expected = listOf(centre, "2 272 1 0", "2 272 0 0", "4 0 -1 0", "3 30 1 0", "3 30 0 0", "3 48 1 0", "3 48 0 0")
        // Waits until every expected line has been logged. The filter also keeps any line starting
        // with "4 ", so an unexpected wheel line counts toward the size and then fails the exact
        // comparison below.
        until { log.isFile && log.readLines().filter { it in expected || it.startsWith("4 ") }.distinct().size >= expected.size }
        // distinct() collapses repeated lines, so a line logged twice does not break the equality;
        // order and content still must match exactly.
        assertEquals(expected, log.readLines().filter { it in expected || it.startsWith("4 ") }.distinct())

        // The guest dock's Stop ends the session and its guest processes.
        val sessionPids = sessionPids() - before
        // Writing "stop" into the dock-request file stands in for pressing Stop in the guest dock.
        File(rootfs, "var/lib/zendanix/gui/dock-request").writeText("stop")
        until { desktop.phase == GuestDesktopSession.Phase.Idle && !desktop.isRunning }
        // The isNotEmpty guard matters because none() is true on an empty set. Without it, a
        // session that never showed up in /proc would pass this check.
        until { sessionPids.isNotEmpty() && sessionPids.none { ProcessHandle.of(it).isPresent } }
        // Home offers a new start once the session has ended.
        rule.onNodeWithText("Start desktop").assertExists()
    }

    @Test
    fun notReadyReadinessSelfTestAndSettings() {
        // The root's automatic install fails (a wrong digest), so the runtime stays not READY.
        RuntimeManager.spec = StandInRuntime.spec().copy(sha256 = "0".repeat(64))
        // Initialised with the copied spec, so the runtime's install check runs against the
        // altered digest.
        RuntimeManager.init(app)
        val vm = SettingsViewModel(app)
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), vm, 28, null, {}) }

        // Without the Linux environment the desktop refuses to start and sends the user to its readiness page.
        rule.onNodeWithText("Linux desktop").performScrollTo().performClick()
        rule.onNodeWithText("The Linux desktop is not set up yet").assertExists()
        // Calling start() directly, not through the UI, also leaves the phase Idle. The refusal
        // therefore comes from the controller, not only from the screen.
        DesktopSessionController.forContext(app).start()
        rule.waitForIdle()
        assertEquals(GuestDesktopSession.Phase.Idle, DesktopSessionController.forContext(app).phase)
        rule.onNodeWithText("Review setup").performClick()
        // Polls for up to 20 s until the readiness page's stack section appears, because the
        // assertions that follow need it composed.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Guest desktop stack").fetchSemanticsNodes().isNotEmpty() }
        listOf("Linux environment", "Display bridge").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Open display bridge self-test").performScrollTo().performClick()
        rule.onNodeWithText("Native bridge").assertExists()
        // Its surface fails to open (no native library); once destroyed, it waits for the next surface.
        val holder = shadowOf(find(rule.activity.window.decorView, SurfaceView::class.java)!!).fakeSurfaceHolder
        // Robolectric's fake holder has no real surface. Every registered callback is told the
        // surface was created, then a 320×180 size change is emitted, which drives the self-test
        // to its failed state.
        rule.runOnUiThread { holder.callbacks.forEach { it.surfaceCreated(holder) }; holder.emitSurfaceChanged(0, 320, 180) }
        rule.onNodeWithText("Failed").performScrollTo().assertExists()
        // Destroying the surface through the same callbacks moves the self-test back to waiting,
        // as the next line checks.
        rule.runOnUiThread { holder.callbacks.forEach { it.surfaceDestroyed(holder) } }
        rule.onNodeWithText("Waiting for the surface").performScrollTo().assertExists()

        // Back leaves the self-test so that the Settings button is reachable.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Compatible").performScrollTo().performClick()
        rule.onNodeWithText("AI agents can control the desktop").performScrollTo().performClick()
        rule.waitForIdle()
        // The "Compatible" option is expected to store the PROOT engine preference.
        assertEquals(GuestEngines.PREFERENCE_PROOT, GuestEngines.preference(app))
        // The agent switch is read back through the controller's rootfs, so the toggle is expected
        // to be recorded there.
        assert(DesktopAgentControl.isEnabled(DesktopSessionController.forContext(app).rootfs))
    }
}
