package app.zendanix.ui.gui

import android.app.Application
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
import app.zendanix.gui.DesktopSessionController
import app.zendanix.gui.GuestDesktopSession
import app.zendanix.runtime.GuestEngines
import app.zendanix.runtime.RuntimeManager
import app.zendanix.stubs.UnixSocketStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        UnixSocketStandIn.install()
    }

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

    @Test
    fun notReadyReadinessSelfTestAndSettings() {
        RuntimeManager.init(app)
        val vm = SettingsViewModel(app)
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), vm, 28, null, {}) }

        // Without the Linux environment the desktop refuses to start and sends the user to its readiness page.
        rule.onNodeWithText("Linux desktop").performScrollTo().performClick()
        rule.onNodeWithText("The Linux desktop is not set up yet").assertExists()
        DesktopSessionController.forContext(app).start()
        rule.waitForIdle()
        assertEquals(GuestDesktopSession.Phase.Idle, DesktopSessionController.forContext(app).phase)
        rule.onNodeWithText("Review setup").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Guest desktop stack").fetchSemanticsNodes().isNotEmpty() }
        listOf("Linux environment", "Display bridge").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Open display bridge self-test").performScrollTo().performClick()
        rule.onNodeWithText("Native bridge").assertExists()

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Compatible").performScrollTo().performClick()
        rule.onNodeWithText("AI agents can control the desktop").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(GuestEngines.PREFERENCE_PROOT, GuestEngines.preference(app))
        assert(DesktopAgentControl.isEnabled(DesktopSessionController.forContext(app).rootfs))
    }
}
