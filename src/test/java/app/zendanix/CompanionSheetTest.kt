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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Companions behind the gate: with the Settings toggle on, Home shows the companions; a tile opens
 * its tab in the sheet over the terminal, a URL (as the Servers card's COMPANION sends) opens a
 * second tab, tabs switch and close. Robolectric's WebView only records the URL it is told to load.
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

    @Test
    fun companionTabsOpenSwitchAndClose() {
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Companions").performScrollTo().performClick()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        rule.waitUntil(10_000) { rule.onAllNodesWithText("GitHub").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("GitHub").performScrollTo().performClick()
        until { shownUrl() == "https://github.com/" }
        val companions = ViewModelProvider(rule.activity)[CompanionViewModel::class.java]
        rule.runOnUiThread { companions.openWithUrl("http://127.0.0.1:8123") }
        until { shownUrl() == "http://127.0.0.1:8123/" }

        rule.onNodeWithText("GitHub").performClick()
        until { shownUrl() == "https://github.com/" }
        rule.onNodeWithContentDescription("Close 127.0.0.1:8123").performScrollTo().performClick()
        rule.onNodeWithText("127.0.0.1:8123").assertDoesNotExist()
        assertEquals(listOf("builtin-github"), companions.openTabs.value)
    }
}
