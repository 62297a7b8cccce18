package app.zendanix.ui.terminal

import android.app.Application
import android.media.MediaFormat
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.zendanix.TerminalViewModel
import app.zendanix.keyboard.KeyboardInputRouter
import app.zendanix.loopUntil
import app.zendanix.stubs.StandInRuntime
import app.zendanix.stubs.UnixSocketStandIn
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The terminal screen composed directly (behind the licence gate), over the stand-in guest. */
@RunWith(RobolectricTestRunner::class)
class TerminalScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Created on first use. In each test that first use comes after any
     * StandInRuntime.installReady call.
     */
    private val vm by lazy { TerminalViewModel(app) }

    @After
    fun closeSessions() {
        // Closes every session still listed in TerminalSessionManager, so the next test does not
        // start with this one's tabs.
        TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }
    }

    /**
     * Depth-first search from the decor view, returning the first TerminalView found.
     */
    private fun terminalView(root: View = rule.activity.window.decorView): TerminalView? = when (root) {
        is TerminalView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { terminalView(root.getChildAt(it)) }
        else -> null
    }

    private fun until(condition: () -> Boolean) = rule.loopUntil(10, condition)

    private fun type(view: TerminalView, text: String) {
        // The virtual keyboard map turns the text into key events. Only the down events are fed
        // in, plus a final Enter, so each character is sent once.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            .filter { it.action == KeyEvent.ACTION_DOWN }
            .forEach { view.onKeyDown(it.keyCode, it) }
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    /**
     * Reads each row from column 0 to the last column while holding the emulator's monitor, so the
     * row and column counts and the text come from one consistent state.
     */
    private fun screenLines(view: TerminalView): List<String> = view.mEmulator!!.let { e ->
        synchronized(e) { (0 until e.mRows).map { e.screen.getSelectedText(0, it, e.mColumns, it) } }
    }

    private fun shows(view: TerminalView, text: String) = screenLines(view).any { it.trim() == text }

    /** Shows the terminal screen, opens a Debian shell in it and returns its view. */
    private fun openShell(): TerminalView {
        rule.setContent { TerminalScreen(vm, defaultFontSize = 28) }
        vm.openLinuxShell {}
        until { vm.selectedId.value != null }
        return terminalView()!!
    }

    /** Runs [command] on a cleared screen and returns the screen's lines once its "endN status" line shows. */
    private fun run(view: TerminalView, n: Int, command: String): List<String> {
        // For example, run(view, 2, "x") types "clear; x; echo end2 $?". Numbering the marker
        // keeps an earlier call's "end1 …" line from satisfying this call's wait.
        type(view, "clear; $command; echo end$n $?")
        // The marker's number must match this call's n, followed by the exit status in digits.
        rule.loopUntil(30) { screenLines(view).any { it.trim().matches(Regex("end$n \\d+")) } }
        return screenLines(view).map { it.trim() }
    }

    @Test
    fun shellTabsTypeSwitchAndClose() {
        StandInRuntime.installReady(app)
        rule.setContent { TerminalScreen(vm, defaultFontSize = 28) }
        vm.openLinuxShell {}
        // Waits for either outcome, so a failed launch is reported by the assertion below rather
        // than by a timeout.
        until { vm.selectedId.value != null || vm.launchError.value != null }
        assertEquals(null, vm.launchError.value)
        rule.onNodeWithText("Debian").assertExists()

        val view = terminalView()!!
        // The opened view is expected to be the keyboard router's target for terminal input.
        assertSame(view, KeyboardInputRouter.terminalTarget)
        // The shell joins hel''lo into hello. A trimmed line equal to "hello" can therefore only
        // come from the command's output, not from the echoed input line.
        type(view, "echo hel''lo")
        until { shows(view, "hello") }

        rule.onNodeWithText("New session").performClick()
        until { vm.sessions.value.size == 2 }
        // Session ids in list order: the first tab's, then the new one's.
        val (first, second) = vm.sessions.value.map { it.id }
        until { vm.selectedId.value == second }
        // The first "Debian" tab, looked up in the unmerged tree, belongs to the first session.
        rule.onAllNodesWithText("Debian", useUnmergedTree = true)[0].performClick()
        assertEquals(first, vm.selectedId.value)

        rule.onAllNodesWithContentDescription("Close Debian")[0].performClick()
        rule.waitForIdle()
        // Closing the first tab leaves only the second session, and selection moves to it.
        assertEquals(listOf(second), vm.sessions.value.map { it.id })
        assertEquals(second, vm.selectedId.value)
    }

    @Test
    fun printedTextStaysOnScreenWhenTheViewGetsShorter() {
        StandInRuntime.installReady(app)
        var height by mutableStateOf(600.dp)
        rule.setContent { Box(Modifier.height(height)) { TerminalScreen(vm, defaultFontSize = 28) } }
        vm.openLinuxShell {}
        until { vm.selectedId.value != null }
        val view = terminalView()!!
        type(view, "echo first-line")
        until { shows(view, "first-line") }
        val rows = view.mEmulator!!.mRows
        // Shrinking the box forces the terminal to lose rows, which the next wait checks.
        height = 400.dp
        rule.waitForIdle()
        until { view.mEmulator!!.mRows < rows }
        // On failure, the message dumps the screen's lines.
        assertTrue(screenLines(view).joinToString("\n"), shows(view, "first-line"))
    }

    @Test
    fun guestFilesShowTheirModesAndSizesAndWhichFindsGuestPrograms() {
        StandInRuntime.installReady(app)
        val view = openShell()
        val listed = run(view, 1, "echo hi >/root/x.txt; ls -l /root/x.txt")
        // "hi" plus a newline is 3 bytes, hence the size of 3 in the ls -l line.
        assertTrue(listed.joinToString("\n"), listed[0].matches(Regex("-rw-r--r-- 1 root root 3 .* /root/x\\.txt")))
        // which prints the path, and test -x must succeed too, giving "end2 0".
        assertEquals(listOf("/usr/local/bin/ps-hwenc", "end2 0"), run(view, 2, "which ps-hwenc && test -x /usr/local/bin/ps-hwenc").take(2))
    }

    /**
     * The stopped-codec shadow makes dequeueOutputBuffer throw once the codec has been stopped.
     */
    @Test
    @Config(shadows = [ShadowStoppedMediaCodec::class])
    fun guestEncodesThroughTheHardwareEncodeService() {
        // The device's encoder, registered with Robolectric's codec shadow (host set-up).
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.avc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true).build())
        // The registered encoder copies each input buffer straight to its output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4608, 4608) { input, output -> output.put(input) })
        StandInRuntime.installReady(app)
        UnixSocketStandIn.install()
        val view = openShell()

        // Robolectric's codec gives no input image, so the server's own error record is the result.
        val encoded = run(view, 1, "head -c 27648 /dev/urandom >f; ps-hwenc --width 64 --height 48 <f >f.h264")
        // The first line must start with "OK "; the error record and exit status 1 follow on the
        // next two lines.
        assertTrue(encoded[0], encoded[0].startsWith("OK "))
        assertEquals(listOf("ps-hwenc: the encoder gave no input image", "end1 1"), encoded.subList(1, 3))
        // An odd width is rejected with an ERR line and exit status 1.
        assertEquals(listOf("ERR width and height must be even", "end2 1"), run(view, 2, "ps-hwenc --width 63 --height 48 <f").take(2))
        // Exit status 127 comes with the message that ffmpeg is missing.
        assertEquals(listOf("ps-hwenc-ffmpeg: ffmpeg is not installed (apt install ffmpeg)", "end3 127"), run(view, 3, "ps-hwenc-ffmpeg f.mp4 64 48").take(2))
    }

    @Test
    fun sessionThatCannotStartShowsLaunchErrorUntilDismissed() {
        // No installReady call here, so the runtime is not READY and the shell cannot start.
        rule.setContent { TerminalScreen(vm, defaultFontSize = 28) }
        vm.openLinuxShell {}
        until { vm.launchError.value != null }
        val message = vm.launchError.value!!
        assertTrue(message, message.startsWith("Linux shell could not start: the Linux environment is not READY"))
        rule.onNodeWithText(message).assertExists()

        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText(message).assertDoesNotExist()
        // Dismissing the error selects no session, since none was created.
        assertEquals(null, vm.selectedId.value)
    }
}
