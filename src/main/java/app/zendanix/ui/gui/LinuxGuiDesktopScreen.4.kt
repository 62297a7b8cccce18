package app.zendanix.ui.gui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.displaybridge.DisplayBridgeSurfaceController
import app.zendanix.gui.DesktopPointerMode
import app.zendanix.gui.DesktopSessionController
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/**
 * Takes no parameters, so it always shows the same text and offers no way to cancel or leave.
 */
@Composable
private fun DesktopStoppingState() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No progress value is given, so the spinner is indeterminate.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = HomeTokens.accent,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Stopping the Linux desktop…",
            color = HomeTokens.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = TerminalTheme.mono,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Waiting for the guest process tree to exit.",
            color = HomeTokens.textDim,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The caller's modifier is applied before the clip, so its placement and size act on the whole
 * pill.
 */
@Composable
private fun StartingChip(modifier: Modifier = Modifier) {
    // Clip and border share the same 16dp shape so the banner fill and hairline outline follow one
    // edge; padding comes last so the content sits inside the outline.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(HomeTokens.surfaceBanner)
            .border(1.dp, HomeTokens.hairline, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Smaller than the stopping spinner but with the same 2dp stroke.
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = HomeTokens.accent,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "Starting the desktop…",
            color = HomeTokens.textDim,
            fontSize = 12.sp,
            fontFamily = TerminalTheme.mono,
        )
    }
}

/**
 * Only visible and modifier are used here; every other argument is passed unchanged to
 * DesktopDetailsPanel.
 */
@Composable
private fun DesktopDetailsOverlay(
    visible: Boolean,
    modifier: Modifier = Modifier,
    desktop: DesktopSessionController,
    runtimeReady: Boolean,
    bridgePhase: DisplayBridgeSurfaceController.Phase,
    bridgeMode: DisplayBridgeSurfaceController.Mode,
    pointerMode: DesktopPointerMode,
    onPointerModeChange: (DesktopPointerMode) -> Unit,
    onHide: () -> Unit,
    onOpenReadiness: () -> Unit,
    onOpenTerminal: () -> Unit,
) {
    // Slides in from and out through the bottom edge by its full height.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
    ) {
        // AnimatedVisibility keeps the panel composed only while it is shown or animating out, so
        // any state remembered inside it is dropped after each hide.
        DesktopDetailsPanel(
            desktop = desktop,
            runtimeReady = runtimeReady,
            bridgePhase = bridgePhase,
            bridgeMode = bridgeMode,
            pointerMode = pointerMode,
            onPointerModeChange = onPointerModeChange,
            onHide = onHide,
            onOpenReadiness = onOpenReadiness,
            onOpenTerminal = onOpenTerminal,
        )
    }
}
