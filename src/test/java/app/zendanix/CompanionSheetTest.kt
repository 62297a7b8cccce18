package app.zendanix

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.zendanix.companion.CompanionViewModel
import app.zendanix.companion.CompanionWebHost
import app.zendanix.widget.HomeApplicationViewModel
import app.zendanix.loopUntil
import app.zendanix.stubs.StandInRuntime
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/**
 * Companions behind the gate: with the Settings toggle on, Home shows the companions; a tile opens
 * its tab in the sheet over the terminal, the Servers card's COMPANION opens a server's tab there
 * too, tabs switch and close. Robolectric's WebView only records the URL it is told to load.
 */
@RunWith(RobolectricTestRunner::class)
class CompanionSheetTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun shownUrl(): String? =
        (CompanionWebHost.canvas(rule.activity).getChildAt(0) as? WebView)?.let { shadowOf(it).lastLoadedUrl }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
        }
    }

    private var server: Process? = null

    @After
    fun stopServer() {
        server?.destroyForcibly()
    }

    @Test
    fun companionTabsOpenSwitchAndClose() {
        // A server of this app's user, listening before the Servers card first scans (at a low port: the card lists the first few).
        ShadowProcess.setUid(Files.getAttribute(Path.of("/proc/self"), "unix:uid") as Int)
        val port = (1500..1999).first { runCatching { ServerSocket(it).close() }.isSuccess }
        server = ProcessBuilder("perl", "-MIO::Socket::INET", "-e",
            "my \$s = IO::Socket::INET->new(LocalAddr => '127.0.0.1', LocalPort => $port, Listen => 1) or die; sleep 60").start()
        for (i in 1..100) if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break else Thread.sleep(50)
        StandInRuntime.installReady(app)
        runBlocking { ViewModelProvider(rule.activity)[HomeApplicationViewModel::class.java].repository.setHomeAppIds(listOf("servers")) }
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        // The card's first scan lists it (a scan cut short by leaving Home is only redone after ServerProbe.RESCAN_MS, which Robolectric's clock never reaches).
        rule.loopUntil(20) { rule.onAllNodesWithText(":$port").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Companions").performScrollTo().performClick()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        rule.waitUntil(10_000) { rule.onAllNodesWithText("GitHub").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("GitHub").performScrollTo().performClick()
        until { shownUrl() == "https://github.com/" }
        // Back (the sheet settles, then Home): the Servers card's row for the server; its COMPANION opens a second tab over the terminal.
        repeat(2) { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        rule.loopUntil(20) { rule.onAllNodesWithText(":$port").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(":$port").performClick()
        rule.onNodeWithText("COMPANION").performClick()
        until { shownUrl() == "http://127.0.0.1:$port/" }
        val companions = ViewModelProvider(rule.activity)[CompanionViewModel::class.java]

        rule.onNodeWithText("GitHub").performClick()
        until { shownUrl() == "https://github.com/" }
        rule.onNodeWithContentDescription("Close 127.0.0.1:$port").performScrollTo().performClick()
        rule.onNodeWithText("127.0.0.1:$port").assertDoesNotExist()
        assertEquals(listOf("builtin-github"), companions.openTabs.value)
    }
}
