/*
 * Runs the whole app root under Robolectric and drives Explore apps from Home's tile. One test
 * leaves no Linux environment and points the runtime spec at an address that cannot be served,
 * then expects the catalog to list alongside a failed installed-apps check. The other readies the
 * guest with StandInRuntime.installReady and takes the tree entry through install, open in a
 * terminal and uninstall, checking its binary in the rootfs.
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
import app.zendanix.packages.CliAppCatalog
import app.zendanix.runtime.RuntimeManager
import app.zendanix.stubs.StandInRuntime
import app.zendanix.terminal.TerminalSessionManager
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Explore apps from Home's tile: the catalog is listed, and with no Linux environment the check of installed apps says why it failed;
 * with the Debian guest READY a tool is installed with apt, shown installed, opened in a terminal and uninstalled.
 */
@RunWith(RobolectricTestRunner::class)
class ExploreAppsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * TerminalSessionManager holds sessions outside any one test. Closing them all here keeps a
     * terminal opened by "Open" from carrying into the next test.
     */
    @After
    fun closeSessions() = TerminalSessionManager.sessions.value.forEach { TerminalSessionManager.close(it.id) }

    /**
     * The default wait is 10 s. The install and uninstall steps pass longer limits.
     */
    private fun until(seconds: Int = 10, condition: () -> Boolean) = rule.loopUntil(seconds, condition)

    /**
     * Matches whole node texts unless substring is true.
     */
    private fun count(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

    @Test
    fun listsTheCatalogAndExplainsAFailedCheck() {
        RuntimeManager.refresh(app) // this run's storage holds no Linux environment
        // The root's own install would make it READY: this run's registry serves no blob at that address.
        RuntimeManager.spec = StandInRuntime.spec().let { it.copy(url = it.url + "0") }
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        rule.onNodeWithText("Explore apps").performScrollTo().performClick()
        // Waits up to 10 s for the failed check to finish.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("Could not check installed apps:", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // The catalog entries still list even though the check failed.
        for (entry in CliAppCatalog.entries.take(2)) rule.onNodeWithText(entry.description).assertExists()
        check(rule.onAllNodesWithText("Could not check").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun installsOpensAndUninstallsAToolInTheDebianGuest() {
        StandInRuntime.installReady(app)
        val vm = TerminalViewModel(app)
        val tree = CliAppCatalog.byId("tree")!!
        val binary = File(RuntimeManager.storage(app).rootfsDir, "usr/bin/tree")
        rule.setContent { ZendaNixRoot(vm, SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        rule.onNodeWithText("Explore apps").performScrollTo().performClick()
        // Relies on one Install button per catalog entry, in catalog order, so tree's catalog
        // index picks its button.
        rule.onAllNodesWithText("Install")[CliAppCatalog.entries.indexOf(tree)].performClick()
        // The check inside the condition throws launchError's message as soon as it is set,
        // instead of waiting out the 300 s.
        until(300) { check(vm.launchError.value == null) { vm.launchError.value!! }; binary.exists() && count("Uninstall") == 1 }
        rule.onNodeWithText("Installed ·", substring = true).assertExists()

        rule.onNodeWithText("Open").performClick()
        until { vm.sessions.value.isNotEmpty() }
        rule.onNodeWithTag("terminal-view").assertExists()

        // Back leaves the terminal for Home, and the screen is reopened from there.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Explore apps").performScrollTo().performClick()
        // Waits up to 60 s for the installed-apps check to list the tool again.
        until(60) { count("Uninstall") == 1 }
        rule.onNodeWithText("Uninstall").performClick()
        // Waits until the binary is gone and no Uninstall button remains, failing early if
        // launchError is set.
        until(180) { check(vm.launchError.value == null) { vm.launchError.value!! }; !binary.exists() && count("Uninstall") == 0 }
        check(!binary.exists()) { "$binary still there after uninstall" }
    }
}
