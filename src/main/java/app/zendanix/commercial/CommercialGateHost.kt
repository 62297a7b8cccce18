package app.zendanix.commercial

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

internal val Ink = Color(0xFF0B1016)

/** What the gate screens can ask of the gate. */
internal class GateActions(
    val signInWithGoogle: () -> Unit,
    val signInWithBrowser: () -> Unit,
    val buy: () -> Unit,
    val checkAgain: () -> Unit,
    val signOut: () -> Unit,
    val acknowledgeUnlocked: () -> Unit,
)

/**
 * The licence/trial gate around the whole app: [content] is composed only while the gate passes
 * (TrialActive, Entitled); every other state shows its own screen.
 */
@Composable
fun CommercialGateHost(content: @Composable () -> Unit) {
    val model: CommercialGateViewModel = viewModel()
    val context = LocalContext.current
    LifecycleResumeEffect(model) {
        model.onResumed()
        onPauseOrDispose { }
    }
    val state by model.state.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val slow by model.slow.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val justUnlocked by model.justUnlocked.collectAsStateWithLifecycle()
    GateScreen(
        state = state,
        busy = busy,
        slow = slow,
        message = message,
        justUnlocked = justUnlocked,
        actions = GateActions(
            signInWithGoogle = { model.signIn(context) },
            signInWithBrowser = { model.signInWithBrowser(context) },
            buy = { model.purchase(context) },
            checkAgain = { model.checkAgain() },
            signOut = { model.signOut() },
            acknowledgeUnlocked = { model.acknowledgeUnlocked() },
        ),
        content = content,
    )
}

/** The screen for [state]; [content] only where the gate passes. */
@Composable
internal fun GateScreen(
    state: GateState,
    busy: Boolean,
    slow: Boolean,
    message: String?,
    justUnlocked: Boolean,
    actions: GateActions,
    content: @Composable () -> Unit,
) {
    val passes = state is GateState.TrialActive || state == GateState.Entitled
    if (passes) {
        Box(Modifier.fillMaxSize()) {
            content()
            if (justUnlocked) UnlockedTick(actions.acknowledgeUnlocked)
        }
        return
    }
    val status: @Composable () -> Unit = { StatusLines(busy, slow, message) }
    when (state) {
        GateState.SignedOut -> WelcomeScreen(busy, actions.signInWithGoogle, actions.signInWithBrowser, status)
        GateState.TrialExpired, GateState.Locked -> BlockedScreen(state, busy, actions, status)
        is GateState.OfflineStale -> GateColumn {
            Summary(state)
            GateButton("Check again", busy, actions.checkAgain)
            QuietButton("Sign out", busy, actions.signOut)
            status()
        }
        else -> GateColumn {
            Summary(state)
            status()
        }
    }
}

/** Trial ended or licence refused: buy, check again, sign out. */
@Composable
private fun BlockedScreen(state: GateState, busy: Boolean, actions: GateActions, status: @Composable () -> Unit) {
    GateColumn {
        Summary(state)
        GateButton("Buy the full version", busy, actions.buy)
        OutlinedButton(onClick = actions.checkAgain, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Check again", color = Text1)
        }
        QuietButton("Sign out", busy, actions.signOut)
        status()
    }
}

/** Headline and detail of [GateText.licenseSummary] for [state]. */
@Composable
private fun Summary(state: GateState) {
    val summary = GateText.licenseSummary(state, System.currentTimeMillis() / 1000)
    Text(summary.headline, color = Text1, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Text(summary.detail, color = Text2, fontSize = 15.sp, textAlign = TextAlign.Center)
}

/** The busy spinner, the slow notice and the message line under the gate's actions. */
@Composable
internal fun StatusLines(busy: Boolean, slow: Boolean, message: String?) {
    if (busy) CircularProgressIndicator(color = Mint, modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
    if (busy && slow) Text("Still working — this can take a moment.", color = Text2, fontSize = 13.sp, textAlign = TextAlign.Center)
    if (message != null) Text(message, color = Text1, fontSize = 14.sp, textAlign = TextAlign.Center)
}

/** The one-shot "unlocked" tick shown over the app after a purchase; it acknowledges itself. */
@Composable
private fun UnlockedTick(onDone: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(UNLOCKED_TICK_MS)
        onDone()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.background(Ink.copy(alpha = 0.94f), RoundedCornerShape(20.dp)).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = Mint, modifier = Modifier.size(56.dp))
            Text("Full version unlocked", color = Text1, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun GateButton(label: String, busy: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Mint, contentColor = Ink),
    ) { Text(label) }
}

@Composable
private fun QuietButton(label: String, busy: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = !busy) { Text(label, color = Text2) }
}

/** Centered, scrollable column on the gate's dark ground. */
@Composable
internal fun GateColumn(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Ink).safeDrawingPadding(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 420.dp).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) { content() }
    }
}

private const val UNLOCKED_TICK_MS = 2_400L
