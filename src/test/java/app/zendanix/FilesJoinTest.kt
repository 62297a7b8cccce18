package app.zendanix

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import app.zendanix.files.AreaKind
import app.zendanix.files.AreaPath
import app.zendanix.files.RecentFolder
import app.zendanix.files.LocalStorageArea
import app.zendanix.files.StorageAreas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.TerminalSessionManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The Files jobs through the root behind the gate, with the runtime READY: Home's Files tile, the explorer, the editor. */
@RunWith(RobolectricTestRunner::class)
class FilesJoinTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /** The rootfs folder the explorer's Linux area serves. */
    private lateinit var rootfs: File
    private val home get() = File(rootfs, "root")

    @After
    fun closeSessions() = TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 15 s:\n" + rule.onRoot().printToString() }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    /** Whether [text] is on screen; a tree changing under the read counts as not yet. */
    private fun shown(text: String) = runCatching { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)

    /** READY, the root composed, Home's Files tile clicked: the explorer at the guest's /root. */
    private fun openFiles(vararg files: Pair<String, String>) {
        StandInRuntime.installReady(app)
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        rule.onNodeWithText("Files").performClick()
        until { shown("root") && shown("Open terminal here") }
        val vm = ViewModelProvider(rule.activity)[FilesViewModel::class.java]
        rootfs = (vm.areaById[StorageAreas.GUEST_ID] as LocalStorageArea).fileFor(AreaPath("/"))
        files.forEach { (name, text) -> File(home, name).apply { parentFile!!.mkdirs() }.writeText(text) }
        vm.openRecentFolder(RecentFolder(AreaKind.GUEST_LINUX, "default", AreaPath("/root")))
    }

    private fun select(name: String) {
        until { shown(name) }
        rule.onNodeWithText(name).performTouchInput { longClick() }
    }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun editAndSaveThenASaveThatFailsShowsItsError() {
        openFiles("note.txt" to "hello", "sub/gone.txt" to "soon gone")
        select("note.txt")
        click("Edit")
        until { shown("hello") }
        type("hello world")
        click("Save")
        until { File(home, "note.txt").readText() == "hello world" }

        rule.onNodeWithContentDescription("Back").performClick()
        until { shown("sub") }
        click("sub")
        until { shown("gone.txt") }
        select("gone.txt")
        click("Edit")
        until { shown("soon gone") }
        File(home, "sub").deleteRecursively()
        type("still here")
        click("Save")
        until { shown("File no longer exists") }
        click("Save anyway")
        until { rule.onAllNodesWithText("Could not save gone.txt", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(File(home, "sub/gone.txt").exists())
    }
}
