package app.zendanix.ui.gui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.displaybridge.DisplayBridgeSurfaceController
import app.zendanix.gui.DesktopPointerMode
import app.zendanix.gui.DesktopPresentation
import app.zendanix.gui.DesktopSessionController
import app.zendanix.gui.GpuStatus
import app.zendanix.gui.ProcessBudget
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.FactState
import app.zendanix.ui.system.MidnightFactRow
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.MidnightSectionDivider
import app.zendanix.ui.theme.TerminalTheme

@Composable
private fun DesktopDetailsPanel(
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
    // Takes 58% of the height available from the parent. Only the top corners are rounded, so the
    // flat bottom edge is meant to meet the parent's bottom edge.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.58f),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = HomeTokens.surfaceBanner,
        tonalElevation = 0.dp,
    ) {
        // The rows and log lines can be taller than the 58% panel, so the column scrolls. The
        // bottom padding comes after the scroll, so it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 14.dp),
        ) {
            // Header: title + a quiet hide affordance.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Session details",
                    color = HomeTokens.textPrimary,
                    fontSize = 15.sp,
                    fontFamily = TerminalTheme.mono,
                    fontWeight = FontWeight.Medium,
                )
                // Takes all the leftover width, which pushes "Hide" to the trailing edge.
                Spacer(Modifier.weight(1f))
                // The clip comes before clickable so the press indication follows the rounded
                // shape. The padding comes after it so the touch area includes the padding.
                Text(
                    "Hide",
                    color = HomeTokens.accent,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(
                            role = Role.Button,
                            onClickLabel = "Hide details",
                            onClick = onHide,
                        )
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                )
            }
            // Divider under the header.
            MidnightSectionDivider()

            Spacer(Modifier.height(4.dp))
            // Session, input, child-process budget and GPU rows carry their own
            // state; the other rows use the default.
            MidnightFactRow(
                "Session",
                DesktopPresentation.statusLabel(
                    DesktopPresentation.uiStatus(runtimeReady, desktop.phase, desktop.startError, desktop.stopInFlight),
                ),
                null,
                if (desktop.isRunning) FactState.OK else FactState.NEUTRAL,
            )
            MidnightFactRow("Listener", desktop.listenerStatus)
            MidnightFactRow("Input module", desktop.inputStatus, null, if (desktop.inputConnected) FactState.OK else FactState.NEUTRAL)
            // The "of 32" is fixed text. The FAIL state comes from ProcessBudget judging the peak,
            // not the current count: with 3 running after a peak of 40, the label reads "3 (peak
            // 40) of 32".
            MidnightFactRow(
                "Child processes",
                "${desktop.processCount} (peak ${desktop.processPeak}) of 32",
                null,
                if (ProcessBudget.level(desktop.processPeak) == ProcessBudget.Level.OVER) FactState.FAIL else FactState.NEUTRAL,
            )
            // Read once so the summary text and the OK check come from the same value.
            val gpuStatus = desktop.gpuStatus
            MidnightFactRow("Graphics", gpuStatus.summary(), null, if (gpuStatus is GpuStatus.Accelerated) FactState.OK else FactState.NEUTRAL)
            MidnightFactRow("Compositor", "CPU (Weston, pixman)")
            MidnightFactRow("Frames received", desktop.framesReceived.toString())
            // An em dash stands in until a frame line exists.
            MidnightFactRow("Last frame", desktop.lastFrameLine ?: "\u2014")
            // These whens are exhaustive with no else branch, so a new Phase or Mode value will
            // not compile until it gets a label here. Mode only matters once the bridge is READY.
            val surfaceStatus = when (bridgePhase) {
                DisplayBridgeSurfaceController.Phase.IDLE -> "Waiting"
                DisplayBridgeSurfaceController.Phase.READY -> when (bridgeMode) {
                    DisplayBridgeSurfaceController.Mode.MIRRORED_FRAME -> "Mirroring guest frames"
                    DisplayBridgeSurfaceController.Mode.PATTERN -> "Pattern (no frame yet)"
                }
                DisplayBridgeSurfaceController.Phase.FAILED -> "Failed"
            }
            MidnightFactRow("Surface", surfaceStatus)

            Spacer(Modifier.height(10.dp))
            MidnightSectionDivider()
            // Pointer-mode selector.
            PointerModeChooser(
                pointerMode = pointerMode,
                onPointerModeChange = onPointerModeChange,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )

            // With an empty tail, the whole log section is left out, including its divider and
            // heading.
            if (desktop.logTail.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                MidnightSectionDivider()
                Spacer(Modifier.height(10.dp))
                Text(
                    "Guest session log",
                    color = HomeTokens.textDim,
                    fontSize = 12.sp,
                    fontFamily = TerminalTheme.mono,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
                Spacer(Modifier.height(4.dp))
                // Blank log lines are passed as a single space, so every note gets non-blank text.
                desktop.logTail.forEach { line ->
                    MidnightNote(line.ifBlank { " " })
                }
            }
            Spacer(Modifier.height(12.dp))
            // One-tap way back to a terminal, followed by setup & readiness.
            MidnightQuietButton("Open Terminal", onOpenTerminal, modifier = Modifier.padding(horizontal = 20.dp))
            Spacer(Modifier.height(8.dp))
            MidnightQuietButton("Setup & readiness", onOpenReadiness, modifier = Modifier.padding(horizontal = 20.dp))
        }
    }
}
