package app.zendanix

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.TerminalSessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The root behind the licence gate: Home, the terminal, Settings, Back, and a notification's session target. */
@RunWith(RobolectricTestRunner::class)
class ZendaNixRootTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun closeSessions() = TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun homeTerminalSettingsBackAndSessionTargets() {
        StandInRuntime.installReady(app)
        val vm = TerminalViewModel(app)
        var target by mutableStateOf<Long?>(null)
        var consumed = 0
        rule.setContent {
            ZendaNixRoot(vm, SettingsViewModel(app), 28, target, onSessionTargetConsumed = { consumed++; target = null })
        }
        rule.onNodeWithText("Terminal").performClick()
        until { vm.sessions.value.isNotEmpty() }
        rule.onNodeWithTag("terminal-view").assertExists()
        val first = vm.sessions.value.single().id

        back()
        rule.onNodeWithText("Terminal").assertExists()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Theme, your themes, text size, icons and cards").assertExists()
        back()

        // An unknown session id just leaves the app where it is; a live one opens that session.
        target = 999_999L
        rule.waitForIdle()
        assertEquals(1, consumed)
        rule.onNodeWithText("Terminal").assertExists()
        target = first
        rule.waitForIdle()
        assertEquals(2, consumed)
        rule.onNodeWithTag("terminal-view").assertExists()
        assertEquals(first, vm.selectedId.value)
    }
}
