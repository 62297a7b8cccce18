/*
 * Composes HomeScreen on its own with a probe card, one session, one launcher and a notice, and
 * records every callback it fires. Maximize state is held in Compose state, so HomeScreen's
 * callback changes what it is passed and the screen recomposes; the other callbacks write plain
 * variables that only the assertions read. A recording WidgetNav shows which tiles reached
 * navigation and in what order.
 */
package app.zendanix.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.zendanix.runtime.RuntimeState
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.CardSize
import app.zendanix.settings.ThemeMode
import app.zendanix.ui.theme.ZendaNixTheme
import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppSpec
import app.zendanix.widget.HomeAppStateStore
import app.zendanix.widget.HomeApplication
import app.zendanix.widget.WidgetNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home composed directly: its card, tiles and sessions; maximize and restore; the tiles' callbacks. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * A minimal card whose only text reports whether its context is maximized, so the test can see
     * maximize and restore reach the card's content.
     */
    private object ProbeApp : HomeApplication() {
        override val spec = HomeAppSpec("probe", "Probe", "a test card")

        @Composable
        override fun Content(context: HomeAppContext) {
            Text(if (context.isMaximized) "Probe card maximized" else "Probe card")
        }
    }

    /**
     * Keeps each navigation call in order as a string; for openCompanion it keeps the URL itself.
     */
    private class Nav : WidgetNav {
        val calls = mutableListOf<String>()
        override fun openTerminal() { calls += "terminal" }
        override fun openDiagnostics() { calls += "diagnostics" }
        override fun openGuestFiles() { calls += "files" }
        override fun openCompanion(url: String) { calls += url }
        override fun openWidgetSettings() { calls += "homeWidgets" }
        override fun openLinuxShell() { calls += "shell" }
    }

    @Test
    fun homeShowsCardsAndTiles_cardMaximizesAndRestores_tilesCallBack() {
        val nav = Nav()
        // Held in mutable state, so a change made by onMaximizedAppIdChange is fed back into
        // HomeScreen on the next recomposition.
        var maximized by mutableStateOf<String?>(null)
        var selected: String? = null
        var session: Long? = null
        var settings = 0
        rule.setContent {
            ZendaNixTheme(AppTheme.NORD, ThemeMode.DARK, false, 1f, null, AppearanceMotion.STATIC) {
                HomeScreen(
                    runtimeState = RuntimeState.READY,
                    nav = nav,
                    appIds = listOf("probe"),
                    selectedAppId = null,
                    onSelectedAppChanged = { selected = it },
                    stateStore = HomeAppStateStore(),
                    externalApps = listOf(ProbeApp),
                    cardSize = CardSize.DEFAULT,
                    cardScaleOverride = null,
                    maximizedAppId = maximized,
                    onMaximizedAppIdChange = { maximized = it },
                    sessions = listOf(HomeSession(7L, "bash · 1")),
                    onOpenSession = { session = it },
                    onOpenSettings = { settings++ },
                    onOpenFiles = {},
                    launchers = listOf(HomeLauncher("htop", "htop")),
                    notice = "Shell failed to start",
                )
            }
        }
        rule.onNodeWithText("Probe card").assertIsDisplayed()
        rule.onNodeWithText("Debian shell").assertExists()
        rule.onNodeWithText("ACTIVE SESSIONS").assertExists()
        // No click happens before this, so HomeScreen itself reports the shown card through
        // onSelectedAppChanged when selectedAppId starts as null.
        assertEquals("probe", selected)

        rule.onNodeWithContentDescription("Maximize").performClick()
        rule.waitForIdle()
        // The Maximize button reports the card's id, and the new value flows back as
        // maximizedAppId.
        assertEquals("probe", maximized)
        rule.onNodeWithText("Probe card maximized").assertIsDisplayed()
        rule.onNodeWithContentDescription("Minimize").performClick()
        rule.waitForIdle()
        // Minimize reports null, which restores the normal card.
        assertNull(maximized)
        rule.onNodeWithText("Probe card maximized").assertDoesNotExist()

        rule.onNodeWithText("Terminal").performScrollTo().performClick()
        rule.onNodeWithText("Diagnostics").performClick()
        // Only these two navigation calls are expected; none of the steps above reached WidgetNav.
        assertEquals(listOf("terminal", "diagnostics"), nav.calls)
        rule.onNodeWithText("bash · 1").performScrollTo().performClick()
        // The session's id, 7, is passed to onOpenSession as given in HomeSession.
        assertEquals(7L, session)
        rule.onNodeWithContentDescription("Settings").performScrollTo().performClick()
        // Counts clicks, so exactly one call means a single click fired the callback once.
        assertEquals(1, settings)
    }
}
