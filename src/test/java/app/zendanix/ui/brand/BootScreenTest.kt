/*
 * Renders BootScreen with a ready flag held in Compose state, counts calls to its finish callback
 * and checks the BootGate.played latch before and after.
 */
package app.zendanix.ui.brand

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The intro shows the mark and holds until the app is ready; then it finishes once and latches BootGate. */
@RunWith(RobolectricTestRunner::class)
class BootScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun showsMarkThenFinishesOnceAppReady() {
        // played is global, so it is reset before rendering.
        BootGate.played = false
        var ready by mutableStateOf(false)
        var finished = 0
        rule.setContent { BootScreen(appReady = ready) { finished++ } }

        rule.onNodeWithContentDescription("ZendaNix").assertExists()
        // Two seconds on the test clock while the app is not ready must neither finish nor latch.
        rule.mainClock.advanceTimeBy(2_000)
        assertEquals(0, finished)
        assertFalse(BootGate.played)

        ready = true
        // Flipping ready recomposes the screen, which then finishes exactly once.
        rule.waitForIdle()
        assertEquals(1, finished)
        assertTrue(BootGate.played)
    }
}
