/*
 * Draws the signed-out gate screen: a column with the logo, the feature chips, a mint Google
 * button, an outlined browser button, a trial hint and the caller's status slot. The screen keeps
 * no state of its own, and clicks go straight to the caller's onGoogle and onBrowser lambdas.
 * status() is drawn last, so whatever it shows appears under the buttons.
 */
package app.zendanix.commercial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Welcome palette. */
internal val Mint = Color(0xFF3CE696)
internal val Text1 = Color(0xFFE8EEF2)
internal val Text2 = Color(0xFF9AAAB5)

/** The feature chips under the logo. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FeatureChips() {
    // Chips wrap onto new rows when the width runs out, and each row is centred with 8 dp gaps
    // between chips and between rows.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = ComposableSingletonsWelcomeScreen.featureChipItems,
    )
}

/** The sign-in screen for a signed-out gate: logo, feature chips, Google and browser sign-in. */
@Composable
internal fun WelcomeScreen(
    busy: Boolean,
    onGoogle: () -> Unit,
    onBrowser: () -> Unit,
    status: @Composable () -> Unit,
) {
    GateColumn {
        ComposableSingletonsWelcomeScreen.logoBlock()
        Spacer(Modifier.height(28.dp))
        ComposableSingletonsWelcomeScreen.featureChipsSlot()
        Spacer(Modifier.height(36.dp))
        // busy disables both sign-in buttons at once, so a second sign-in can't start while one is
        // still running.
        Button(
            onClick = onGoogle,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Mint, contentColor = Ink),
        ) { Text("Continue with Google") }
        OutlinedButton(onClick = onBrowser, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Sign in with your browser", color = Text1)
        }
        // The hint is always shown under the buttons, whatever state status() draws.
        Text("Sign in to start your free trial.", color = Text2)
        status()
    }
}
