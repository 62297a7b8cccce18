package app.zendanix.widget.todo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import app.zendanix.runtime.RuntimeState
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.ThemeMode
import app.zendanix.ui.theme.ZendaNixTheme
import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppStateStore
import app.zendanix.widget.WidgetNav
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Todo: a task typed in is stored, checked off, and moves to the archive with ARCHIVE DONE. */
@RunWith(RobolectricTestRunner::class)
class TodoAppTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Waits up to 5 s for any node with exactly this text, since updates reach the UI
     * asynchronously.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun addCheckOffAndArchive() {
        val nav = object : WidgetNav {
            override fun openTerminal() {}
            override fun openDiagnostics() {}
            override fun openGuestFiles() {}
            override fun openCompanion(url: String) {}
            override fun openWidgetSettings() {}
            override fun openLinuxShell() {}
        }
        rule.setContent {
            ZendaNixTheme(AppTheme.NORD, ThemeMode.DARK, false, 1f, null, AppearanceMotion.STATIC) {
                TodoApp.Content(HomeAppContext(nav, RuntimeState.READY, HomeAppStateStore()))
            }
        }
        // The first node with a set-text action is taken as the card's task entry field.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Buy milk")
        // The IME action submits the typed task, with no separate add button pressed.
        rule.onAllNodes(hasSetTextAction())[0].performImeAction()
        // The open count shows in a label, so "OPEN 1" confirms the task was stored.
        waitFor("OPEN 1")
        rule.onNodeWithContentDescription("Mark Buy milk done").performClick()
        // "ARCHIVE DONE" is only awaited after a task is checked off.
        waitFor("ARCHIVE DONE")
        rule.onNodeWithText("ARCHIVE DONE").performClick()
        waitFor("ARCHIVE 1")
        // Archived tasks leave the open list, so the title must be gone until the archive is
        // opened.
        rule.onNodeWithText("Buy milk").assertDoesNotExist()
        // The archive label doubles as a button that shows archived tasks.
        rule.onNodeWithText("ARCHIVE 1").performClick()
        rule.onNodeWithText("Buy milk").assertExists()
    }
}
