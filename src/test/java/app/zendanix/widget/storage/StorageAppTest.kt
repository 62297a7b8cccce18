/*
 * Renders StorageApp's card with Linux not installed and a 300,000-byte file in the cache's share
 * staging folder. The card must show the staging size and that guest caches are unavailable. CLEAR
 * must then report the freed size and leave the folder empty.
 */
package app.zendanix.widget.storage

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.zendanix.runtime.RuntimeState
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.ThemeMode
import app.zendanix.ui.theme.ZendaNixTheme
import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppStateStore
import app.zendanix.widget.WidgetNav
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Storage card measures share staging and its CLEAR empties it (Linux not installed: guest caches unavailable). */
@RunWith(RobolectricTestRunner::class)
class StorageAppTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun measuresAndClearsShareStaging() {
        // The staging folder is cacheDir/share; it is created here so the card has something to
        // measure.
        val staging = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "share").apply { mkdirs() }
        // 300,000 bytes divided by 1,024 gives 292.97, which the card shows as "293.0 KB".
        File(staging, "a.bin").writeBytes(ByteArray(300_000))
        // Every navigation callback is a no-op; the card is tested on its own.
        val nav = object : WidgetNav {
            override fun openTerminal() {}
            override fun openDiagnostics() {}
            override fun openGuestFiles() {}
            override fun openCompanion(url: String) {}
            override fun openWidgetSettings() {}
            override fun openLinuxShell() {}
        }
        rule.setContent {
            ZendaNixTheme(AppTheme.NORD, ThemeMode.DARK, false, 1f, null, AppearanceMotion.STATIC) {
                // RuntimeState.NOT_INSTALLED is what makes the card show "Linux isn't ready"
                // instead of guest cache sizes.
                StorageApp.Content(HomeAppContext(nav, RuntimeState.NOT_INSTALLED, HomeAppStateStore()))
            }
        }
        // Measuring happens asynchronously, so the test waits up to 5 s for the size to appear.
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("293.0 KB")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Linux isn't ready").assertExists()
        rule.onNodeWithText("CLEAR").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Share staging: 293.0 KB freed")).fetchSemanticsNodes().isNotEmpty() }
        // The folder itself must remain, since list() would be null if it were gone; only its
        // contents are removed.
        assertEquals(0, staging.list()!!.size)
    }
}
