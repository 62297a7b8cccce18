/*
 * Drives the ZendaNixRoot composable inside a ComponentActivity under Robolectric, with real
 * TerminalViewModel and SettingsViewModel instances over the test Application. The tests cover:
 * moving between Home, the terminal and Settings, including session targets; changing the home
 * dock from Settings and keeping the selection when its view model is rebuilt; saving notes;
 * sending a note to a new shell; and duplicating an edited note. Conditions are awaited with
 * loopUntil, and settle gives background writes time to land before the stores are read. The After
 * hook closes every session so none is left for the next test.
 */
package app.zendanix

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.TerminalSessionManager
import app.zendanix.widget.HomeApplicationViewModel
import app.zendanix.widget.notes.NotesRepository
import app.zendanix.widget.notes.StickyNote
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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

    /**
     * TerminalSessionManager is reached statically and outlives the test, so open sessions must be
     * closed here, not just dropped with the view model.
     */
    @After
    fun closeSessions() = TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }

    private fun until(condition: () -> Boolean) = rule.loopUntil(10, condition)

    /**
     * Twenty passes of idling the main looper, each followed by a 20 ms sleep, give at least 400
     * ms for coroutine and disk work to finish.
     */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * Goes through the activity's OnBackPressedDispatcher on the UI thread, the same route a
     * system Back takes.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun homeTerminalSettingsBackAndSessionTargets() {
        StandInRuntime.installReady(app)
        val vm = TerminalViewModel(app)
        // Held as Compose state, so assigning it recomposes the root and delivers the new target.
        var target by mutableStateOf<Long?>(null)
        var consumed = 0
        rule.setContent {
            // The consumed callback clears target, so one id is acted on once rather than on every
            // recomposition.
            ZendaNixRoot(vm, SettingsViewModel(app), 28, target, onSessionTargetConsumed = { consumed++; target = null })
        }
        rule.onNodeWithText("Terminal").performClick()
        until { vm.sessions.value.isNotEmpty() }
        rule.onNodeWithTag("terminal-view").assertExists()
        // single() also asserts that opening the terminal made exactly one session.
        val first = vm.sessions.value.single().id

        back()
        rule.onNodeWithText("Terminal").assertExists()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Theme, your themes, text size, icons and cards").assertExists()
        back()

        // An unknown session id just leaves the app where it is; a live one opens that session.
        target = 999_999L
        rule.waitForIdle()
        // The callback runs for an id that matches no session too, so consumed counts both
        // targets.
        assertEquals(1, consumed)
        rule.onNodeWithText("Terminal").assertExists()
        target = first
        rule.waitForIdle()
        assertEquals(2, consumed)
        rule.onNodeWithTag("terminal-view").assertExists()
        // The live id both shows the terminal view and becomes the view model's selected session.
        assertEquals(first, vm.selectedId.value)
    }

    /**
     * A getter, so each access asks the activity's store again; after the store is cleared, this
     * yields a newly made instance.
     */
    private val homeVm get() = ViewModelProvider(rule.activity)[HomeApplicationViewModel::class.java]

    @Test
    fun homeApplicationsFromSettings_selectionKeptWhenTheViewModelIsMadeAgain() {
        val vm = TerminalViewModel(app)
        var shown by mutableStateOf(true)
        // Toggling shown removes the whole root from composition and puts it back; the trailing
        // lambda is onSessionTargetConsumed.
        rule.setContent { if (shown) ZendaNixRoot(vm, SettingsViewModel(app), 28, null) {} }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Home applications").performScrollTo().performClick()
        rule.onNodeWithText("Restore default").performScrollTo().performClick()
        until { homeVm.homeAppIds.value == listOf("todo") }
        rule.onNodeWithContentDescription("Add Servers").performScrollTo().performClick()
        until { homeVm.homeAppIds.value == listOf("todo", "servers") }
        back()
        rule.onNodeWithText("Terminal").assertExists()
        homeVm.select("servers")
        until { homeVm.selectedAppId.value == "servers" }

        // A new view model starts from the stored dock: the carousel doesn't write a placeholder's page over the selection.
        shown = false
        rule.waitForIdle()
        // Clearing the store drops the HomeApplicationViewModel, so the next homeVm access builds
        // one that must load the dock and selection from the repository.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        shown = true
        rule.waitForIdle()
        until { homeVm.homeAppIds.value == listOf("todo", "servers") }
        settle()
        // Reads the persisted selection from the repository rather than view-model state, after
        // settle has given any stray page write time to land.
        assertEquals("servers", runBlocking { homeVm.repository.selectedAppId.first() })
    }

    @Test
    fun notesPinDoneSavesOneNote_sendToTerminalTypesIntoTheNewShell() {
        StandInRuntime.installReady(app)
        val vm = TerminalViewModel(app)
        // Seeds a dock with only notes and an empty notes store before composing, so the count
        // checked later starts at zero.
        runBlocking { homeVm.repository.setHomeAppIds(listOf("notes")); NotesRepository(app).save(emptyList()) }
        rule.setContent { ZendaNixRoot(vm, SettingsViewModel(app), 28, null) {} }
        // Pin saves a new draft at once; Done then saves that same note.
        rule.onNodeWithContentDescription("New note").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("echo")
        rule.onNodeWithContentDescription("Pin").performClick()
        // Waits for the Unpin action, which appears once the pin has taken effect.
        until { rule.onAllNodesWithContentDescription("Unpin").fetchSemanticsNodes().isNotEmpty() }
        settle()
        rule.onNodeWithText("DONE").performClick()
        settle()
        // Exactly one note means Pin and Done saved the same draft rather than two copies.
        assertEquals(1, runBlocking { NotesRepository(app).notes.first() }.size)

        // With no session open, the note's text reaches the shell that opens.
        rule.onNodeWithText("echo").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("note-text-42")
        rule.onNodeWithContentDescription("Send to terminal").performClick()
        until {
            val e = vm.selectedId.value?.let { TerminalSessionManager.session(it) }?.terminal?.emulator
            // The emulator is locked while its screen is read, because terminal output updates it
            // from another thread; the text is taken from every row.
            e != null && synchronized(e) { "note-text-42" in e.screen.getSelectedText(0, 0, e.mColumns, e.mRows - 1) }
        }
        // The edit made just before is saved, though the switch to the terminal disposed the card.
        until { "note-text-42" in runBlocking { NotesRepository(app).notes.first() }.single().body }
    }

    @Test
    fun duplicatingAnEditedNoteSavesTheEditAndTheCopy() {
        // One stored note, n1, is the starting point; after Duplicate there must be two.
        runBlocking { homeVm.repository.setHomeAppIds(listOf("notes")); NotesRepository(app).save(listOf(StickyNote("n1", "plan", createdAtMs = 1))) }
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null) {} }
        rule.onNodeWithText("plan").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("edited")
        rule.onNodeWithContentDescription("Duplicate").performClick()
        // Waits for two notes whose bodies both equal "edited": the original kept the edit and the
        // copy carries it.
        until { runBlocking { NotesRepository(app).notes.first() }.let { notes -> notes.size == 2 && notes.all { it.body == "edited" } } }
    }
}
