package app.zendanix

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.zendanix.packages.CliAppCatalog
import app.zendanix.runtime.RuntimeManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Explore apps from Home's tile: the catalog is listed, and with no Linux environment the check of installed apps says why it failed. */
@RunWith(RobolectricTestRunner::class)
class ExploreAppsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun listsTheCatalogAndExplainsAFailedCheck() {
        RuntimeManager.refresh(app) // this run's storage holds no Linux environment
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        rule.onNodeWithText("Explore apps").performScrollTo().performClick()
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("Could not check installed apps:", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        for (entry in CliAppCatalog.entries.take(2)) rule.onNodeWithText(entry.description).assertExists()
        check(rule.onAllNodesWithText("Could not check").fetchSemanticsNodes().isNotEmpty())
    }
}
