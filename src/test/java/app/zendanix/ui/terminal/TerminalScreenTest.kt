package app.zendanix.ui.terminal

import android.app.Application
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.zendanix.TerminalViewModel
import app.zendanix.keyboard.KeyboardInputRouter
import app.zendanix.loopUntil
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.TerminalSessionManager
import com.termux.view.TerminalView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The terminal screen composed directly (behind the licence gate), over the stand-in guest. */
@RunWith(RobolectricTestRunner::class)
class TerminalScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm by lazy { TerminalViewModel(app) }

    @After
    fun closeSessions() {
        TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }
    }

    private fun terminalView(root: View = rule.activity.window.decorView): TerminalView? = when (root) {
        is TerminalView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { terminalView(root.getChildAt(it)) }
        else -> null
    }

    private fun until(condition: () -> Boolean) = rule.loopUntil(10, condition)

    private fun type(view: TerminalView, text: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            .filter { it.action == KeyEvent.ACTION_DOWN }
            .forEach { view.onKeyDown(it.keyCode, it) }
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    private fun screenLines(view: TerminalView): List<String> = view.mEmulator!!.let { e ->
        synchronized(e) { (0 until e.mRows).map { e.screen.getSelectedText(0, it, e.mColumns, it) } }
    }

    @Test
    fun shellTabsTypeSwitchAndClose() {
        StandInRuntime.installReady(app)
        rule.setContent { TerminalScreen(vm, defaultFontSize = 28) }
        vm.openLinuxShell {}
        until { vm.selectedId.value != null || vm.launchError.value != null }
        assertEquals(null, vm.launchError.value)
        rule.onNodeWithText("Debian").assertExists()

        val view = terminalView()!!
        assertSame(view, KeyboardInputRouter.terminalTarget)
        type(view, "echo hel''lo")
        until { screenLines(view).any { it.trim() == "hello" } }

        rule.onNodeWithText("New session").performClick()
        until { vm.sessions.value.size == 2 }
        val (first, second) = vm.sessions.value.map { it.id }
        until { vm.selectedId.value == second }
        rule.onAllNodesWithText("Debian", useUnmergedTree = true)[0].performClick()
        assertEquals(first, vm.selectedId.value)

        rule.onAllNodesWithContentDescription("Close Debian")[0].performClick()
        rule.waitForIdle()
        assertEquals(listOf(second), vm.sessions.value.map { it.id })
        assertEquals(second, vm.selectedId.value)
    }

    @Test
    fun sessionThatCannotStartShowsLaunchErrorUntilDismissed() {
        rule.setContent { TerminalScreen(vm, defaultFontSize = 28) }
        vm.openLinuxShell {}
        until { vm.launchError.value != null }
        val message = vm.launchError.value!!
        assertTrue(message, message.startsWith("Linux shell could not start: the Linux environment is not READY"))
        rule.onNodeWithText(message).assertExists()

        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText(message).assertDoesNotExist()
        assertEquals(null, vm.selectedId.value)
    }
}
