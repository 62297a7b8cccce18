/*
 * Renders the licence gate with Compose and checks what it shows. The first test uses the full
 * CommercialGateHost with no session stored. Under Robolectric, both sign-in routes end in their
 * error messages, and the wrapped content never appears. The second test drives GateScreen
 * directly from a mutable GateState with no-op actions. Each state change recomposes it, and the
 * test checks which states show the content and which show the purchase and offline screens.
 */
package app.zendanix.commercial

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommercialGateHostTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun signedOutShowsWelcomeAndBothSignInsEndInTheirMessages() {
        // A device with no browser: starting an unresolvable activity throws, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // Nothing is stored and no account or browser exists, so the host starts signed out and
        // shows the welcome screen.
        rule.setContent { CommercialGateHost { Text("APP CONTENT") } }
        rule.onNodeWithText("Real Linux terminal").assertExists()
        rule.onNodeWithText("Continue with Google").performClick()
        rule.onNodeWithText("No Google account was found on this device.").assertExists()
        rule.onNodeWithText("Sign in with your browser").performClick()
        rule.onNodeWithText("No browser is available to open the sign-in page.").assertExists()
        rule.onNodeWithText("APP CONTENT").assertDoesNotExist()
    }

    @Test
    fun contentOnlyWhereTheGatePasses() {
        var state by mutableStateOf<GateState>(GateState.Entitled)
        // Six empty actions, so any button pressed here does nothing.
        val actions = GateActions({}, {}, {}, {}, {}, {})
        rule.setContent { GateScreen(state, false, false, null, false, actions) { Text("APP CONTENT") } }
        rule.onNodeWithText("APP CONTENT").assertExists()
        state = GateState.TrialExpired
        rule.onNodeWithText("Buy the full version").assertExists()
        rule.onNodeWithText("Check again").assertExists()
        rule.onNodeWithText("APP CONTENT").assertDoesNotExist()
        // OfflineStale carries 0 here; the test only checks that the Offline screen appears.
        state = GateState.OfflineStale(0)
        rule.onNodeWithText("Offline").assertExists()
        // A trial ending one day (86,400 s) after the current epoch second still lets the content
        // through.
        state = GateState.TrialActive(System.currentTimeMillis() / 1000 + 86_400)
        rule.onNodeWithText("APP CONTENT").assertExists()
    }
}
