package app.zendanix

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ApplicationProvider
import app.zendanix.runtime.RuntimeManager
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.TerminalSessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Home's launchers behind the gate: agent tiles, a custom tool added in Settings (its icon on its tile) that runs, hiding, a missing agent's install offer and its install tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeLaunchersTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun closeSessions() = TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }

    private fun until(condition: () -> Boolean) = rule.loopUntil(15, condition)

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }.also { rule.waitForIdle() }

    private fun fields() = rule.onAllNodes(hasSetTextAction())

    @Test
    fun agentTilesCustomToolHideAndInstallOffer() {
        StandInRuntime.installReady(app)
        val vm = TerminalViewModel(app)
        rule.setContent { ZendaNixRoot(vm, SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        for (agent in listOf("Claude Code", "Codex", "ZCode")) rule.onNodeWithText(agent).assertExists()

        // Settings → Home launchers: an empty and a two-line command are refused with their message.
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Home launchers").performScrollTo().performClick()
        fields()[0].performTextInput("Marker")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("A command is one line of 1 to 256 characters").assertExists()
        fields()[1].performTextInput("echo a\necho b")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("A command is one line of 1 to 256 characters").assertExists()
        fields()[1].performTextClearance()
        fields()[1].performTextInput("echo tool-ran > marker.txt")
        // An icon answered from the picker: the tool's Home tile shows it in place of its monogram "M".
        val red = BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB).apply { for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, 0xFFFF0000.toInt()) }
        val png = File(app.cacheDir, "icon.png").also { ImageIO.write(red, "png", it) }
        rule.onNodeWithText("Choose icon").performClick()
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Marker · echo tool-ran > marker.txt").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Choose icon").fetchSemanticsNodes().isNotEmpty() }
        back()
        back()
        // Drawn in native graphics on the start's screen (Launcher.kt), as the app's start draws: the tile's middle is the icon's red.
        val tile = rule.onNode(hasContentDescription("Marker") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Image), true).performScrollTo().captureToImage().toPixelMap()
        assertEquals(Color.Red, tile[tile.width / 2, tile.height / 2])
        rule.onNodeWithText("M").assertDoesNotExist()

        // The custom tool's tile runs its command in a new terminal session.
        rule.onNodeWithText("Marker").performScrollTo().performClick()
        until { vm.sessions.value.isNotEmpty() }
        rule.onNodeWithTag("terminal-view").assertExists()
        val marker = File(RuntimeManager.storage(app).rootfsDir, "root/marker.txt")
        until { marker.isFile }
        assertEquals("tool-ran", marker.readText().trim())
        rule.runOnUiThread { vm.sessions.value.forEach { vm.closeSession(it.id) } }
        back()

        // Hiding asks, then the tile is gone.
        rule.onNodeWithText("Marker").performScrollTo().performTouchInput { longClick() }
        rule.onNodeWithText("Remove Marker from Home?").assertExists()
        rule.onNodeWithText("Remove").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Marker").fetchSemanticsNodes().isEmpty() }

        // Claude Code is not on the guest PATH: its tile offers the published install.
        rule.onNodeWithText("Claude Code").performScrollTo().performClick()
        until { rule.onAllNodesWithText("Claude Code is not installed").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Install it in the Linux environment with:\nnpm install -g @anthropic-ai/claude-code").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Install").assertDoesNotExist()

        // Its install tab tells what it runs; the spec has no attribution, so no note line.
        rule.onNodeWithText("Claude Code").performScrollTo().performClick()
        until { rule.onAllNodesWithText("Install").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Install").performClick()
        until { vm.sessions.value.isNotEmpty() }
        val e = vm.sessions.value.single().terminal.emulator
        val shown = { synchronized(e) { e.screen.getSelectedText(0, 0, e.mColumns, e.mRows - 1) } }
        until { "Install step finished" in shown() }
        assertTrue(shown(), "ZendaNix · installing Claude Code" in shown() && "note:" !in shown())
    }
}
