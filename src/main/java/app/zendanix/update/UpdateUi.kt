/*
 * Shows the app's update prompts from UpdateController.state: an inline banner when an update is
 * available or installing, a full-screen gate for a required update, and a one-line status string
 * for each state. Both composables collect the controller's flows with lifecycle awareness and
 * call back into UpdateController.install, checkNow or dismiss, so this code holds no update logic
 * beyond choosing what to show. Release notes go through UpdateLogic.noteLines into the shared
 * ChangeList, and all surfaces draw from one palette.
 */
package app.zendanix.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zendanix.ui.theme.TerminalTheme

/**
 * Palette shared by every surface here; Mint and Text2 are internal so other code in this module
 * can match them.
 */
private val Ink = Color(0xFF0B1016)
private val InkLift = Color(0xFF101C24)
internal val Mint = Color(0xFF3CE696)
private val Text1 = Color(0xFFE8EEF2)
internal val Text2 = Color(0xFF9AAAB5)
private val Danger = Color(0xFFFF8A80)

/**
 * Renders release notes as bulleted lines and falls back to a generic sentence when noteLines
 * yields nothing.
 */
@Composable
private fun ChangeList(notes: String, modifier: Modifier = Modifier) {
    // Keyed on notes, so the split is redone only when the notes string itself changes, not on
    // every recomposition.
    val lines = remember(notes) { UpdateLogic.noteLines(notes) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (lines.isEmpty()) {
            Text("Improvements and fixes.", color = Text2, fontSize = 14.sp)
        } else {
            lines.forEach { line ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("•", color = Mint, fontWeight = FontWeight.Bold)
                    Text(line, color = Text1, fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        }
    }
}

/**
 * A compact banner shown when an update is available or installing. Tapping the body opens a
 * "What's new" sheet; the trailing button installs in one tap.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    // Captured during composition so the click lambdas below can pass it to the controller.
    val context = LocalContext.current
    val state by UpdateController.state.collectAsStateWithLifecycle()
    // Compared with the manifest's versionCode to decide whether the user already chose to skip
    // this release.
    val dismissed by UpdateController.dismissedVersionCode.collectAsStateWithLifecycle()
    // Plain remember, so an open sheet closes whenever the banner leaves composition, including on
    // an early return below.
    var sheetOpen by remember { mutableStateOf(false) }

    // Only Available and Installing carry a manifest worth showing; every other state hits the
    // Elvis return and the banner draws nothing.
    val manifest = when (val s = state) {
        is UpdateController.Ui.Available -> s.manifest
        is UpdateController.Ui.Installing -> s.manifest
        else -> null
    } ?: return
    // With dismissed = 41, an Available non-mandatory 41 is hidden while 42 is shown; a mandatory
    // manifest is shown regardless.
    val isInstalling = state is UpdateController.Ui.Installing
    // An install in progress stays visible even when this version was dismissed.
    if (!isInstalling && manifest.versionCode <= dismissed && !manifest.mandatory) return

    // Outer padding comes before clip, so it is a margin outside the rounded card; the last
    // padding comes after clickable, so the whole padded card is the tap target for the sheet.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Ink.copy(alpha = 0.96f))
            .border(1.dp, Mint.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .clickable(onClickLabel = "See what's new") { sheetOpen = true }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Weight makes the text take all leftover width, pushing the button or spinner to the
        // trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "ZendaNix ${manifest.versionName} is available",
                color = Text1,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TerminalTheme.mono,
            )
            Text(
                if (isInstalling) "Downloading and checking the update…" else "Tap to see what's new",
                color = Text2,
                fontSize = 12.sp,
            )
        }
        // While installing, the spinner replaces the button; the body is still clickable, so the
        // sheet can still be opened.
        if (isInstalling) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Mint,
                strokeWidth = 2.dp,
            )
        } else {
            // The button's own clickable takes its taps, so pressing it starts the install without
            // also opening the sheet.
            Text(
                "Update",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Mint)
                    .clickable(onClickLabel = "Install update") { UpdateController.install(context) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color(0xFF04130C),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TerminalTheme.mono,
            )
        }
    }

    // Both buttons and an outside dismiss reset sheetOpen, so the dialog never stays open after an
    // action.
    if (sheetOpen) {
        AlertDialog(
            onDismissRequest = { sheetOpen = false },
            containerColor = InkLift,
            title = {
                Column {
                    Text(
                        "What's new in ${manifest.versionName}",
                        color = Text1,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = TerminalTheme.mono,
                    )
                    // An empty size string means there is nothing to report, so the download line
                    // is left out instead of showing a bare label.
                    UpdateLogic.sizeText(manifest.apkSizeBytes).takeIf { it.isNotEmpty() }?.let {
                        Text("Download: $it", color = Text2, fontSize = 12.sp)
                    }
                }
            },
            text = {
                ChangeList(manifest.notes, Modifier.verticalScroll(rememberScrollState()))
            },
            confirmButton = {
                TextButton(onClick = {
                    sheetOpen = false
                    UpdateController.install(context)
                }, content = ComposableSingletonsUpdateUiKt.updateNowLambda)
            },
            dismissButton = {
                if (!manifest.mandatory) {
                    // Passes this manifest's versionCode, the value the visibility check compares
                    // against dismissedVersionCode.
                    TextButton(onClick = {
                        sheetOpen = false
                        UpdateController.dismiss(context, manifest.versionCode)
                    }, content = ComposableSingletonsUpdateUiKt.laterLambda)
                } else {
                    // A mandatory update gets no dismiss path; closing only hides the dialog, and
                    // the banner stays because mandatory bypasses the dismissed check.
                    TextButton(onClick = { sheetOpen = false }, content = ComposableSingletonsUpdateUiKt.closeLambda)
                }
            },
        )
    }
}

/**
 * Full-screen gate shown when an update is required. It offers no way to dismiss it.
 */
@Composable
fun UpdateRequiredScreen() {
    // Taps on the button below need it to reach the controller.
    val context = LocalContext.current
    val state by UpdateController.state.collectAsStateWithLifecycle()
    // The manifest is taken only from Required, so in any other state, including Installing or
    // Failed, manifest is null and the check label is used.
    val required = state as? UpdateController.Ui.Required
    val manifest = required?.manifest

    // Without a manifest yet, force a check so there is an update to offer.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, using the manifest seen then; a later
        // manual tap calls checkNow without the userInitiated argument.
        if (manifest == null) UpdateController.checkNow(context, userInitiated = true)
    }

    // The gradient is applied before the system-bar paddings so it fills behind the bars;
    // scrolling keeps the button reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Ink, InkLift, Ink)))
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // This heading is what the screen tells the user; the screen itself offers no way to
        // leave.
        Text(
            "Please update ZendaNix",
            color = Text1,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = TerminalTheme.mono,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        // Width is capped so the copy stays readable on tablets and landscape.
        Text(
            "This version is too old to keep working safely. The update is free and keeps all your files.",
            color = Text2,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            modifier = Modifier.widthIn(max = 420.dp),
        )
        // Notes are shown only once a Required manifest exists; before that the screen carries
        // just the generic copy.
        if (manifest != null) {
            Spacer(Modifier.height(18.dp))
            ChangeList(manifest.notes, Modifier.widthIn(max = 420.dp))
        }
        Spacer(Modifier.height(24.dp))
        // For example, a Required manifest named 5.2 gives "Update to 5.2"; with none, the button
        // asks for a check instead.
        val label = if (manifest != null) "Update to ${manifest.versionName}" else "Check for the update"
        Text(
            label,
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Mint)
                .clickable(onClickLabel = "Update") {
                    // Mirrors the label: installs when a manifest is known, otherwise retries the
                    // check that should produce one.
                    if (manifest != null) UpdateController.install(context)
                    else UpdateController.checkNow(context)
                }
                .padding(vertical = 16.dp),
            color = Color(0xFF04130C),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = TerminalTheme.mono,
            textAlign = TextAlign.Center,
        )
        // The progress line appears only for the Installing state and sits under the button.
        if (state is UpdateController.Ui.Installing) {
            Spacer(Modifier.height(12.dp))
            Text("Downloading and checking the update…", color = Text2, fontSize = 13.sp)
        }
        (state as? UpdateController.Ui.Failed)?.let {
            // The controller's failure message is shown as is, in the danger color.
            Spacer(Modifier.height(12.dp))
            Text(it.message, color = Danger, fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 420.dp))
        }
    }
}

/** A short status line for the given update state. */
fun updateStatusText(ui: UpdateController.Ui): String = when (ui) {
    // The when has no else branch, so adding a new Ui variant stops this from compiling until it
    // gets a string.
    UpdateController.Ui.Idle -> "Tap to check"
    UpdateController.Ui.Checking -> "Checking…"
    UpdateController.Ui.UpToDate -> "You have the latest version"
    is UpdateController.Ui.Available -> "Version ${ui.manifest.versionName} is available"
    is UpdateController.Ui.Installing -> "Installing ${ui.manifest.versionName}…"
    is UpdateController.Ui.Required -> "An update is required"
    is UpdateController.Ui.Failed -> ui.message
}
