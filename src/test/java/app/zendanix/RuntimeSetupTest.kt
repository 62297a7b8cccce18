/*
 * Runs ZendaNixRoot while RuntimeManager installs the Linux runtime from RuntimeManager.spec,
 * which is set to StandInRuntime's spec. The tests follow its states, its Home messages and the
 * terminal that comes after. Each test builds the UI with compose() and then polls the screen
 * text. RuntimeManager.spec is shared and one test changes it, so restore() puts it back and
 * closes sessions after every test. The cases are a clean install with a working Debian shell, a
 * failed download and its retry, a half-unpacked rootfs repaired on tap, and a device without
 * arm64.
 */
package app.zendanix

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeState
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.TerminalSessionManager
import java.io.File
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** The root behind the gate with a fresh app data folder: the runtime installs by itself, then the guest runs. */
@RunWith(RobolectricTestRunner::class)
class RuntimeSetupTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun restore() {
        TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }
        // Reset even after a failure midway, since a changed spec would make the next test's
        // download fail.
        RuntimeManager.spec = StandInRuntime.spec()
    }

    private fun until(seconds: Int = 60, condition: () -> Boolean) = rule.loopUntil(seconds, condition)

    /**
     * Substring match, so a message counts even inside a longer text node.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * The default argument gives each call a fresh view model, which is returned so tests can read
     * its sessions.
     */
    private fun compose(vm: TerminalViewModel = TerminalViewModel(app)) = vm.also {
        rule.setContent { ZendaNixRoot(it, SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
    }

    @Test
    fun installStartsByItselfThenTerminalRunsDebianBash() {
        val states = mutableListOf<RuntimeState>()
        // Collects on IO from before the UI starts, so brief states are recorded even if no poll
        // sees them; takeWhile stops at READY and leaves READY out of the list.
        val watch = CoroutineScope(Dispatchers.IO).launch {
            RuntimeManager.state.takeWhile { it != RuntimeState.READY }.toList(states)
        }
        val vm = compose()
        // Either the unpack text or READY ends this wait, since a fast unpack may pass between two
        // polls.
        until { shows("Unpacking the Linux files") || RuntimeManager.state.value == RuntimeState.READY }
        until { shows("Linux is ready") }
        watch.cancel()
        // The recorded states are the failure message, which shows which ones were missed.
        assertTrue(states.toString(), states.containsAll(listOf(RuntimeState.DOWNLOADING, RuntimeState.EXTRACTING)))

        rule.onNodeWithText("Terminal").performScrollTo().performClick()
        until { vm.sessions.value.isNotEmpty() }
        rule.onNodeWithTag("terminal-view").assertExists()
        val session = vm.sessions.value.single()
        // Reads every row while holding the emulator's lock and trims each row, so blank rows
        // become empty strings.
        val lines = { session.terminal.emulator.let { e -> synchronized(e) { (0 until e.mRows).map { e.screen.getSelectedText(0, it, e.mColumns, it).trim() } } } }
        // Waits for the first output, a sign the shell is up, before typing.
        until { lines().any { it.isNotEmpty() } }
        // clear empties old rows. $HOME prints /root for root, and it is the last command, so once
        // "/root" shows, the earlier output is on screen too.
        TerminalSessionManager.sendLine(session.id, "clear; cat /etc/os-release; ls /usr/bin/apt-get; echo \$HOME")
        until { lines().contains("/root") }
        assertTrue(lines().toString(), lines().containsAll(listOf("ID=debian", "/usr/bin/apt-get")))
        // The shell's launch record is written by the guest at its /run, inside the rootfs.
        val record = File(session.launchRecordPath!!)
        // The record sits under the rootfs's run folder, where the guest wrote it.
        assertTrue(record.path.startsWith(RuntimeManager.storage(app).rootfsDir.path + "/run/zendanix/launch/"))
        assertTrue(record.readText().startsWith("root_pid="))
    }

    @Test
    fun missingBlobFailsOnHomeAndTheTerminalTileSaysSoUntilRetried() {
        // Appending "0" makes the URL name a blob that does not exist, so the download fails.
        RuntimeManager.spec = StandInRuntime.spec().let { it.copy(url = it.url + "0") }
        compose()
        val failed = "Linux setup was interrupted. It will retry — or tap to try again."
        until { shows(failed) }
        assertEquals(RuntimeState.FAILED, RuntimeManager.state.value)
        rule.onNodeWithText("Terminal").performScrollTo().performClick()
        // Two matches, the Home runtime line and the Terminal tile's banner repeating it.
        until { rule.onAllNodesWithText(failed).fetchSemanticsNodes().size == 2 }

        RuntimeManager.spec = StandInRuntime.spec()
        rule.onAllNodesWithText(failed)[1].performClick() // the runtime line, under the Terminal tile's banner
        until { shows("Linux is ready") }
        assertEquals(RuntimeState.READY, RuntimeManager.state.value)
        until { rule.onAllNodesWithText(failed).fetchSemanticsNodes().isEmpty() } // the tile's banner leaves too
    }

    @Test
    fun halfInstalledRootfsAsksForRepairAndATapRepairsIt() {
        // An etc folder with no other rootfs files is a half-installed tree, which the manager
        // reports as REPAIR_REQUIRED.
        File(RuntimeManager.storage(app).rootfsDir, "etc").mkdirs()
        compose()
        until { shows("Linux needs a quick repair.") }
        assertEquals(RuntimeState.REPAIR_REQUIRED, RuntimeManager.state.value)
        rule.onNodeWithText("Linux needs a quick repair.").performClick()
        until { shows("Linux is ready") }
        // apt-get being present shows that the repair restored the full rootfs.
        assertTrue(File(RuntimeManager.storage(app).rootfsDir, "usr/bin/apt-get").isFile)
    }

    @Test
    fun deviceWithoutArm64IsToldAndNothingIsInstalled() {
        // Only x86_64 is reported as supported, so the arm64 check fails.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        compose()
        until { shows("Linux needs a 64-bit ARM (arm64) device.") }
        assertEquals(RuntimeState.UNSUPPORTED_ABI, RuntimeManager.state.value)
        // No runtimeDir means no download or unpack began.
        assertTrue(!RuntimeManager.storage(app).runtimeDir.exists())
    }
}
