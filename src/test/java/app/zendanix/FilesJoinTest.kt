/*
 * Drives the Files explorer and editor end to end through the app root, with the guest readied by
 * StandInRuntime.installReady and real files under its rootfs. openFiles composes the root, opens
 * the explorer and seeds /root. act waits for a node, scrolls it into view and then acts on it
 * exactly once. settled waits until the listing at a path has finished loading, an optional disk
 * check passes and no text field remains on screen. started takes the next launched intent, and
 * served checks that a content Uri resolves to FileProvider and reads the expected text.
 */
package app.zendanix

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import app.zendanix.files.AreaKind
import app.zendanix.files.AreaPath
import app.zendanix.files.RecentFolder
import app.zendanix.files.LocalStorageArea
import app.zendanix.files.StorageAreas
import androidx.activity.ComponentActivity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.TerminalSessionManager
import org.junit.After
import org.junit.Assert.assertEquals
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
    /**
     * Valid only after openFiles has set rootfs.
     */
    private val home get() = File(rootfs, "root")
    private lateinit var vm: FilesViewModel

    @After
    fun closeSessions() = TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }

    /**
     * Every wait in these tests allows up to 15 s.
     */
    private fun until(condition: () -> Boolean) = rule.loopUntil(15, condition)

    /** The explorer's listing (keyed by name), scrolled to [key] when it holds it. */
    private fun reveal(key: String) = runCatching {
        // Targets the scrollable listing: the node that has both a scroll-to-key action and a
        // vertical scroll range. It fails, and runCatching absorbs the failure, when no such node
        // exists or the key is not in the listing.
        rule.onNode(hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToKey(key)
    }

    /** Whether [text] is on screen; a tree changing under the read counts as not yet. */
    private fun shown(text: String, sub: Boolean = false) =
        runCatching { reveal(text); rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)

    /** READY, the root composed, Home's Files tile clicked: the explorer at the guest's /root. */
    private fun openFiles(vararg files: Pair<String, String>) {
        // The order matters. The root must be composed and the explorer open before FilesViewModel
        // can be fetched from the activity and its guest area read.
        StandInRuntime.installReady(app)
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        click("Files")
        until { shown("root") && shown("Open terminal here") }
        vm = ViewModelProvider(rule.activity)[FilesViewModel::class.java]
        rootfs = (vm.areaById[StorageAreas.GUEST_ID] as LocalStorageArea).fileFor(AreaPath("/"))
        // Removes every entry in /root whose name does not start with ".", so the listing holds
        // only the files given here.
        home.listFiles()!!.filterNot { it.name.startsWith(".") }.forEach { it.deleteRecursively() }
        // Missing parent folders are created, so "sub/gone.txt" also makes the folder sub.
        files.forEach { (name, text) -> File(home, name).apply { parentFile!!.mkdirs() }.writeText(text) }
        vm.openRecentFolder(RecentFolder(AreaKind.GUEST_LINUX, "default", AreaPath("/root")))
        // At least one file must be passed, because files.first() throws on none. The wait is for
        // the first file's top-level name: "sub/x.txt" waits for "sub".
        settled("/root", files.first().first.substringBefore('/'))
    }

    /** [action], once, on the one node [matcher] finds, once it is there and scrolled into view. */
    private fun act(matcher: SemanticsMatcher, key: String = "", action: SemanticsNodeInteraction.() -> Unit) {
        // Only the lookup is retried. Scrolling the node into view may fail for nodes outside a
        // scrollable container, and that failure is ignored. The action runs once, outside the
        // wait, so it is never repeated.
        until { runCatching { reveal(key); rule.onNode(matcher).apply { runCatching { performScrollTo() } }.fetchSemanticsNode() }.isSuccess }
        rule.onNode(matcher).action()
    }
    /**
     * A long press selects an entry, which is how the tests reach actions like Copy, Edit and Zip.
     */
    private fun select(name: String) = act(hasText(name), name) { performTouchInput { longClick() } }
    private fun click(text: String) = act(hasText(text), text) { performClick() }
    private fun tap(description: String) = act(hasContentDescription(description)) { performClick() }
    /**
     * Expects exactly one editable field on screen: onNode throws when several match, so the wait
     * would run to its timeout.
     */
    private fun type(text: String) = act(hasSetTextAction()) { performTextReplacement(text) }
    /** Waits for [check] on disk, the listing at [dir] settled and [name] in it. */
    private fun settled(dir: String, name: String? = null, check: () -> Boolean = { true }) = until {
        // A disk check that throws, such as readText on a missing file, counts as false. Requiring
        // no text field on screen means any dialog with an input has closed.
        runCatching(check).getOrDefault(false) && vm._state.value.let { it.path?.value == dir && !it.loading } && (name == null || shown(name)) &&
            runCatching { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }.getOrDefault(false)
    }
    private fun make(menu: String, name: String) {
        // Opens New, picks the file or folder entry, types the name and confirms, then waits for
        // the entry both on disk and in the listing.
        tap("New"); click(menu); type(name); click("Create")
        settled("/root", name) { File(home, name).exists() }
    }
    private fun started(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call yields the next launch.
        // waitForIdle first lets the click's work run.
        until { rule.waitForIdle(); shadowOf(rule.activity).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }
    /** [uri] is served by the manifest's FileProvider and reads [text]. */
    private fun served(uri: Uri, text: String) {
        assertEquals("content", uri.scheme)
        // Confirms the Uri's authority resolves to the androidx FileProvider.
        assertEquals("androidx.core.content.FileProvider", app.packageManager.resolveContentProvider(uri.authority!!, 0)!!.name)
        assertEquals(text, app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun editAndSaveThenASaveThatFailsShowsItsError() {
        // The first half edits and saves note.txt. The second deletes the folder under an open
        // editor, so the save first warns that the file is gone and then fails outright.
        openFiles("note.txt" to "hello", "sub/gone.txt" to "soon gone")
        select("note.txt")
        click("Edit")
        until { shown("hello") }
        type("hello world")
        click("Save")
        // The editor's save is checked on disk, not just on screen.
        until { File(home, "note.txt").readText() == "hello world" }

        tap("Back")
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
        until { shown("Could not save gone.txt", true) }
        // The failed save must not recreate the deleted file.
        assertFalse(File(home, "sub/gone.txt").exists())
    }

    @Test
    fun newRenameReplaceCopyMoveDeleteZipExtractAndSearch() {
        openFiles("y.txt" to "why")
        make("New file", "a.txt"); make("New file", "b.txt"); make("New folder", "dir")
        File(home, "a.txt").writeText("A")
        // Copy holds the selection while the test moves into dir, and Paste drops it there.
        select("a.txt"); click("Copy"); click("dir"); settled("/root/dir"); click("Paste")
        settled("/root/dir", "a.txt") { File(home, "dir/a.txt").readText() == "A" }
        click("root"); settled("/root", "b.txt")
        select("b.txt"); click("Move"); click("dir"); settled("/root/dir"); click("Paste")
        // A move leaves the copy in dir and removes the original from /root.
        settled("/root/dir", "b.txt") { File(home, "dir/b.txt").exists() && !File(home, "b.txt").exists() }
        // A rename onto a name already there asks first.
        select("a.txt"); click("Rename"); type("b.txt"); click("Rename")
        until { shown("Replace b.txt?") }
        click("Replace")
        // Replacing overwrites dir/b.txt with a.txt's content and removes a.txt.
        settled("/root/dir", "b.txt") { File(home, "dir/b.txt").readText() == "A" && !File(home, "dir/a.txt").exists() }
        // The first Delete is the action, the second confirms it.
        select("b.txt"); click("Delete"); click("Delete")
        settled("/root/dir", "This folder is empty.") { !File(home, "dir/b.txt").exists() }

        // A folder moved up onto the folder that holds it is refused, and nothing is deleted.
        File(home, "m/m").mkdirs(); File(home, "m/m/k.txt").writeText("kept")
        click("root"); settled("/root", "a.txt")
        click("m")
        // Inside /root/m, "m" appears twice, so the wait is for both. The last of them is taken as
        // the listing's entry.
        until { vm._state.value.path?.value == "/root/m" && rule.onAllNodesWithText("m").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("m").onLast().performTouchInput { longClick() }
        click("Move"); click("root"); settled("/root", "m"); click("Paste")
        until { shown("Replace m?") }
        click("Replace")
        // The move is refused with this message, and the inner file stays intact.
        until { shown("\"m\" can't replace a folder that contains it.") }
        assertEquals("kept", File(home, "m/m/k.txt").readText())
        click("Cancel")
        select("a.txt"); select("y.txt"); until { shown("2 selected") }
        click("Zip"); until { shown("Zip 2 items") }
        click("Create zip")
        // A null zip progress means the zip job has finished.
        settled("/root", "archive.zip") { File(home, "archive.zip").length() > 0 && vm._zipProgress.value == null }
        // The archive is extracted into a new path under dir, and its contents are checked file by
        // file.
        select("archive.zip"); click("Extract"); type("/root/dir/out"); click("Extract")
        settled("/root", "archive.zip") { File(home, "dir/out/y.txt").exists() && vm._zipProgress.value == null }
        assertEquals("A", File(home, "dir/out/a.txt").readText())
        assertEquals("why", File(home, "dir/out/y.txt").readText())

        tap("Search"); type("y.txt"); click("Find")
        // The search finds y.txt both in /root and among the extracted files.
        until { shown("/root/dir/out/y.txt", true) && shown("/root/y.txt", true) }
    }

    @Test
    fun shareOpenWithTerminalHereAndABookmarkOnHome() {
        openFiles("sub/x.txt" to "ex")
        click("sub"); settled("/root/sub", "x.txt")
        select("x.txt"); click("Share")
        // The chooser wraps an inner intent whose EXTRA_STREAM must be a FileProvider Uri that
        // reads "ex".
        val share = started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        served(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)!!, "ex")
        select("x.txt"); click("Open with")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        served(view.data!!, "ex")
        // A viewer on the device chosen as .txt's default app: "Open with" then targets it.
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        // Picks the registered viewer as the default for the file's type, after which "Open with"
        // launches that package directly.
        select("x.txt"); click("Default app"); click(viewer.className); click("Close")
        select("x.txt"); click("Open with")
        assertEquals(viewer.packageName, started().`package`)

        // Once the selection is cleared, Bookmark saves the folder being shown, /root/sub.
        tap("Clear selection"); tap("Bookmark"); until { vm.bookmarks.value.any { it.path.value == "/root/sub" } }
        click("Open terminal here")
        until { TerminalSessionManager.sessions.value.isNotEmpty() }
        val id = TerminalSessionManager.sessions.value.last().id
        // sendLine is retried until it returns true.
        until { TerminalSessionManager.sendLine(id, "pwd") }
        until {
            val e = TerminalSessionManager.session(id)!!.terminal.emulator
            // Reads the whole emulator screen under its lock and looks for the pwd output line.
            e != null && synchronized(e) { e.screen.getSelectedText(0, 0, e.mColumns, e.mRows - 1) }.lines().any { it.trim() == "/root/sub" }
        }
        // Back returns to Home, where both /root and the /root/sub bookmark must show.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until { shown("/root") && shown("/root/sub") }
    }
}
