/*
 * Runs the whole widget store through ZendaNixRoot in Compose against StandInWidgetCatalog. The
 * test drives it by visible text and content descriptions and waits by polling with the main
 * looper idled. The flow goes from Home's Manage to Discover widgets: a forged entry is refused, a
 * manifest widget installs, and a plugin installs after a consent dialog. The plugin's card is
 * added to the dock and its registered job is stopped through TerminalService. The test then
 * checks the manifest card's text colour, takes both widgets off the dock and uninstalls them. The
 * same HomeApplicationViewModel instance is both handed the catalog's downloader and read for the
 * final state.
 */
package app.zendanix.widget

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.zendanix.SettingsViewModel
import app.zendanix.TerminalViewModel
import app.zendanix.ZendaNixRoot
import app.zendanix.jobs.PluginJobs
import app.zendanix.loopUntil
import app.zendanix.stubs.StandInWidgetCatalog
import app.zendanix.terminal.TerminalService
import app.zendanix.ui.home.HomeTokens
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Discover against the stand-in catalog on 127.0.0.1 (entries signed by a key the run made): a
 * forged entry is refused with its reason, the manifest widget installs, the plugin installs after
 * consent and shows as a Home card whose job "Stop jobs" stops, the manifest's card shows in Home's
 * text colour; both are removed again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJarDexClassLoader::class])
class WidgetStoreTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The catalog keeps its files under the app's cache directory and is closed in stop after each
     * test.
     */
    private val catalog = StandInWidgetCatalog(File(app.cacheDir, "catalog"))

    private lateinit var home: HomeApplicationViewModel

    /**
     * Restores the dock through a fresh repository, since the store outlives this test class.
     */
    @After
    fun stop() {
        catalog.close()
        // The dock's store is one per process: the tests after this one start from the default dock.
        runBlocking { HomeApplicationRepository(app).restoreDefault() }
    }

    /**
     * Retries the node lookup until it exists, for up to 30 s. On timeout it fails with the whole
     * semantics tree printed, which shows what the screen held instead.
     */
    private fun until(text: String, node: () -> SemanticsNodeInteraction = { rule.onNodeWithText(text) }) {
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { node().assertExists() }.isFailure) {
            check(System.currentTimeMillis() < end) { "'$text' not shown in 30 s: " + rule.onRoot().printToString() }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Goes through the activity's back dispatcher on the UI thread, so screens that intercept back
     * handle it as they would a system back press.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Scrolls before clicking, since the Discover list may hold the button below the visible area.
     */
    private fun click(description: String) {
        until(description) { rule.onNodeWithContentDescription(description) }
        rule.onNodeWithContentDescription(description).performScrollTo().performClick()
    }

    @Test
    fun discoverRefusesForgedInstallsBothRunsPluginCardAndRemoves() {
        // The activity-scoped instance, so the downloader set next and the state read at the end
        // belong to the view model the activity holds.
        home = ViewModelProvider(rule.activity)[HomeApplicationViewModel::class.java]
        home.downloader = catalog.downloader()
        home.remove("todo")
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        until("Manage")
        rule.onNodeWithText("Manage").performClick()
        rule.onNodeWithText("Discover widgets").performScrollTo().performClick()
        until("Forged card")

        click("Install Forged card")
        // The reason shown must name the publisher key the entry claims, whose signature check
        // failed.
        until("Forged card: signature rejected — entry signature does not verify under publisher key 'stand-in-publisher'")
        click("Install Notes card")
        until("Notes card 1.2.0 installed")
        click("Install Demo card")
        // Unlike the manifest widget, installing the plugin stops at a consent dialog and only
        // continues after "Install".
        until("Install a plugin?")
        rule.onNodeWithText("Install").performClick()
        until("Demo card 1.2.0 installed")

        rule.onNodeWithContentDescription("Back").performClick()
        click("Add Demo card")
        back()
        // Text the plugin's own code draws, shown once the card is on Home and the plugin is
        // loaded.
        until("Drawn by a plugin")
        // The host may load a plugin twice at once (its cache keeps the first), so count labels, not jobs.
        assertEquals(setOf("Demo card refresh"), PluginJobs.snapshot().map { it.label }.toSet())
        // Delivers the hub's stop-jobs action straight to a Robolectric-built service, flags 0 and
        // start id 1, with no notification involved.
        Robolectric.buildService(TerminalService::class.java, Intent().setAction("app.zendanix.action.HUB_STOP_JOBS"))
            .create().startCommand(0, 1)
        assertEquals(0, PluginJobs.count)

        // The manifest widget's card draws its text in Home's text colours.
        rule.runOnUiThread { home.add("notes-card"); home.select("notes-card") }
        until("A card from a manifest")
        val layouts = mutableListOf<TextLayoutResult>()
        // The text node's GetTextLayoutResult action fills the list with its current layout, so
        // the colour is read as drawn rather than from the theme.
        rule.onNodeWithText("A card from a manifest").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(HomeTokens.textPrimary, layouts.single().layoutInput.style.color)

        home.remove("notes-card")
        // The manifest card must have left the dock before the plugin card is removed and the
        // Manage screen is used again.
        rule.loopUntil(10) { "notes-card" !in home.homeAppIds.value }
        home.remove("demo-card")
        until("Manage")
        rule.onNodeWithText("Manage").performClick()
        rule.onNodeWithText("Discover widgets").performScrollTo().performClick()
        click("Remove Notes card")
        click("Remove Demo card")
        // Waits up to 30 s until neither Remove button exists; any lookup that still finds one
        // keeps the loop going.
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { listOf("Remove Notes card", "Remove Demo card").forEach { rule.onNodeWithContentDescription(it).assertDoesNotExist() } }.isFailure) {
            check(System.currentTimeMillis() < end) { "not removed in 30 s" }
            Thread.sleep(20)
        }
        // Both install lists are checked, since one widget is a plugin and the other a manifest
        // widget.
        val left = home.installedPlugins.value.map { it.id } + home.externalApps.value.map { it.spec.id }
        assertEquals(emptyList<String>(), left.filter { it == "notes-card" || it == "demo-card" })
    }
}
