/*
 * Draws the chrome around a desktop session: a toolbar, a window switcher inside it, an
 * application drawer laid over the desktop, and a note about background processes. Every
 * composable here is stateless toward its caller. Data comes in as parameters such as status,
 * window list, app list and process count, and every action goes back out through callbacks. The
 * only state held locally is the switcher's open/closed menu flag and each app icon's loaded
 * bitmap. Toolbar buttons all go through ToolbarButton, so they share one size, shape and
 * accessibility pattern.
 */
package app.zendanix.ui.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zendanix.gui.DesktopAgentActivity
import app.zendanix.gui.DesktopApp
import app.zendanix.gui.DesktopPresentation
import app.zendanix.gui.DesktopWindow
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Desktop chrome: the toolbar, the launcher drawer, the window list and the
// process-limit note.

/** Touch target for the toolbar buttons. */
private val ToolbarTarget = 44.dp

/** Size of the toolbar's icon symbols. */
internal val ToolbarIconSize = 22.dp

/** The round-rect shape every toolbar button shares. */
private val ToolbarShape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp)

/** Shows the active agent; tapping the chip stops the agents. */
@Composable
private fun AgentActivityChip(activity: DesktopAgentActivity, onStop: () -> Unit) {
    // The whole row is the click target, so a tap on the agent name or on the "Stop" text calls
    // onStop. The minimum height matches the toolbar buttons, and the width cap of 280dp stops one
    // long agent name from eating the bar.
    Row(
        modifier = Modifier
            .heightIn(min = ToolbarTarget)
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(HomeTokens.accent.copy(alpha = 0.18f))
            .clickable(onClickLabel = "Stop agents", role = Role.Button, onClick = onStop)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f, fill = false) lets the name take only the width it needs, up to whatever the
        // row has left. A long name then ellipsizes instead of pushing the "Stop" label out of the
        // chip.
        Text(
            activity.agent,
            modifier = Modifier.weight(1f, fill = false),
            color = HomeTokens.textPrimary,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Plain text with no click handler of its own; the tap is handled by the enclosing row.
        Text(
            "Stop",
            color = HomeTokens.danger,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}

/**
 * The bar above the desktop: Home, the app launcher, the window switcher, agent
 * activity and the session controls.
 */
@Composable
fun DesktopToolbar(
    status: DesktopPresentation.UiStatus,
    running: Boolean,
    windows: List<DesktopWindow>,
    appsOpen: Boolean,
    detailsOpen: Boolean,
    onBack: () -> Unit,
    onToggleApps: () -> Unit,
    onActivateWindow: (DesktopWindow) -> Unit,
    onCloseWindow: (DesktopWindow) -> Unit,
    onOpenTerminal: () -> Unit,
    onToggleDetails: () -> Unit,
    onStop: () -> Unit,
    agentActivity: DesktopAgentActivity? = null,
    onStopAgents: () -> Unit = {}
) {
    // The column stacks the button row above the one-pixel hairline.
    Column(Modifier.fillMaxWidth()) {
        // The row runs, from the start edge: Back, the launcher, the window switcher, the optional
        // agent chip, Stop (only while running), Terminal and Details. The 58dp minimum height
        // leaves room around the 44dp buttons.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
        // The icon's contentDescription is null because ToolbarButton already puts the description
        // on the button's semantics.
        ToolbarButton("Back to Home", onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = HomeTokens.textPrimary
            )
        }
        // Both the spoken label and the fill follow appsOpen. The button is tinted with the accent
        // while the drawer is showing and uses the plain app surface otherwise.
        ToolbarButton(
            if (appsOpen) "Hide applications" else "Show applications",
            onToggleApps,
            container = if (appsOpen) HomeTokens.accent.copy(alpha = 0.18f) else HomeTokens.surfaceApp
        ) { LauncherGlyph(appsOpen) }

        // weight(1f) gives the switcher all the width the fixed 44dp buttons leave over, so the
        // buttons never shrink.
        Taskbar(
            status = status,
            windows = windows,
            running = running,
            onActivate = onActivateWindow,
            onClose = onCloseWindow,
            modifier = Modifier.weight(1f).padding(horizontal = 2.dp)
        )

        // The chip appears only when agentActivity is non-null. Both agent parameters default to
        // null and a no-op, so callers without agents can leave them out.
        agentActivity?.let { AgentActivityChip(it, onStopAgents) }

        // The stop control is shown only while running is true. While stopped, the row holds one
        // fewer button.
        if (running) {
            ToolbarButton("Stop the desktop", onStop, container = HomeTokens.danger.copy(alpha = 0.14f)) {
                // A rounded square inside a rounded ring.
                Canvas(Modifier.size(18.dp)) {
                    // The outline is inset by the full stroke width on every side, so its centred
                    // stroke stays inside the canvas. On the 18dp canvas with a 1.7dp stroke, the
                    // ring's path is a 14.6dp square starting at 1.7dp.
                    val stroke = 1.7.dp.toPx()
                    drawRoundRect(
                        color = HomeTokens.danger,
                        topLeft = Offset(stroke, stroke),
                        size = Size(size.width - stroke * 2, size.height - stroke * 2),
                        cornerRadius = CornerRadius(3.dp.toPx()),
                        style = Stroke(stroke)
                    )
                    // This second rect has no style, so it is filled. Insetting it by 5.5dp per
                    // side leaves an 18 − 11 = 7dp solid square centred in the ring.
                    val inset = 5.5.dp.toPx()
                    drawRoundRect(
                        color = HomeTokens.danger,
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - inset * 2, size.height - inset * 2),
                        cornerRadius = CornerRadius(1.5.dp.toPx())
                    )
                }
            }
        }
        // Opening the terminal goes through onOpenTerminal only; this bar does not touch the
        // running state.
        ToolbarButton("Switch to Terminal — the desktop keeps running", onOpenTerminal) {
            // Chevron and cursor, the usual shell mark.
            Canvas(Modifier.size(20.dp)) {
                // The geometry is given as fractions of the canvas so the glyph scales with it. On
                // the 20dp canvas the chevron runs from x = 1dp to a tip at 8dp, with arms 6dp
                // above and below the middle (y 4dp to 16dp). The cursor bar lies at the lower
                // arm's height (16dp), from 11dp to 19.6dp.
                val stroke = 2.dp.toPx()
                val left = size.width * 0.05f
                val peak = size.width * 0.40f
                val midY = size.height * 0.5f
                val arm = size.height * 0.30f
                drawLine(HomeTokens.textPrimary, Offset(left, midY - arm), Offset(peak, midY), stroke, StrokeCap.Round)
                drawLine(HomeTokens.textPrimary, Offset(peak, midY), Offset(left, midY + arm), stroke, StrokeCap.Round)
                drawLine(
                    HomeTokens.textPrimary,
                    Offset(size.width * 0.55f, midY + arm),
                    Offset(size.width * 0.98f, midY + arm),
                    stroke,
                    StrokeCap.Round
                )
            }
        }
        // The fill and the icon tint both track detailsOpen. The button is transparent when the
        // details are closed and uses the app surface when they are open.
        ToolbarButton(
            if (detailsOpen) "Hide session details" else "Show session details",
            onToggleDetails,
            container = if (detailsOpen) HomeTokens.surfaceApp else Color.Transparent
        ) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(ToolbarIconSize),
                tint = if (detailsOpen) HomeTokens.textPrimary else HomeTokens.textDim
            )
        }
        }
        // A hairline under the bar.
        Box(Modifier.fillMaxWidth().height(1.dp).background(HomeTokens.hairline.copy(alpha = 0.6f)))
    }
}

/**
 * Every toolbar button is a fixed 44dp square. clip comes before background and clickable, so the
 * fill and the press ripple both follow the rounded shape. The one description string serves as
 * the click label and as the content description, which is why callers pass icons with a null
 * description.
 */
@Composable
private fun ToolbarButton(
    description: String,
    onClick: () -> Unit,
    container: Color = Color.Transparent,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .size(ToolbarTarget)
            .clip(ToolbarShape)
            .background(container)
            .clickable(onClickLabel = description, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) { content() }
}

/**
 * Draws the four tiles of the launcher mark on a 20dp canvas.
 */
@Composable
private fun LauncherGlyph(open: Boolean) {
    // A 2×2 grid of tiles; the top-right tile takes the second colour.
    val tint = if (open) HomeTokens.accent else HomeTokens.textPrimary
    // While open, the tint is also the accent, so all four tiles match. Only when closed does the
    // top-right tile stand out in accentBright.
    val corner = if (open) HomeTokens.accent else HomeTokens.accentBright
    Canvas(Modifier.size(20.dp)) {
        val gap = 3.dp.toPx()
        // Two cells plus one gap fill the width: (20dp − 3dp) / 2 = 8.5dp per cell. The second row
        // and column start at far = 11.5dp and end exactly at 20dp.
        val cell = (size.width - gap) / 2f
        val radius = CornerRadius(4.5.dp.toPx())
        val tile = Size(cell, cell)
        drawRoundRect(tint, Offset(0f, 0f), tile, radius)
        val far = cell + gap
        drawRoundRect(tint, Offset(0f, far), tile, radius)
        drawRoundRect(tint, Offset(far, far), tile, radius)
        drawRoundRect(corner, Offset(far, 0f), tile, radius)
    }
}

/**
 * A small coloured dot that stands for the session status in the switcher.
 */
@Composable
private fun StatusDot(status: DesktopPresentation.UiStatus) {
    // The when is used as an expression over the UiStatus enum, so it must cover every value.
    // Adding a status will not compile until it is given a colour here.
    val color = when (status) {
        DesktopPresentation.UiStatus.RUNNING -> HomeTokens.runningGreen
        DesktopPresentation.UiStatus.STARTING, DesktopPresentation.UiStatus.STOPPING -> HomeTokens.accent
        DesktopPresentation.UiStatus.FAILED, DesktopPresentation.UiStatus.ENDED -> HomeTokens.danger
        DesktopPresentation.UiStatus.RUNTIME_MISSING, DesktopPresentation.UiStatus.IDLE -> HomeTokens.textDim
    }
    // The dot announces the status label to accessibility services.
    Box(
        Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(color)
            .semantics { contentDescription = DesktopPresentation.statusLabel(status) }
    )
}

/**
 * Window switcher for the desktop session: the focused window is the trigger
 * label, and every open window is reachable from the list.
 */
@Composable
private fun Taskbar(
    status: DesktopPresentation.UiStatus,
    windows: List<DesktopWindow>,
    running: Boolean,
    onActivate: (DesktopWindow) -> Unit,
    onClose: (DesktopWindow) -> Unit,
    modifier: Modifier = Modifier
) {
    // The switcher has two forms: a static pill when there are no windows, and a clickable trigger
    // with a dropdown otherwise.
    val shape = ToolbarShape
    // With no windows the pill has no click handler. It reads "No open windows" while running and
    // the status label otherwise, then returns early, so the menu state below is not created for
    // this case.
    if (windows.isEmpty()) {
        Row(
            modifier = modifier
                .heightIn(min = 40.dp)
                .clip(shape)
                .background(HomeTokens.surfaceApp.copy(alpha = 0.55f))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusDot(status)
            Spacer(Modifier.width(10.dp))
            Text(
                text = if (running) "No open windows" else DesktopPresentation.statusLabel(status),
                color = HomeTokens.textDim,
                fontSize = 13.sp,
                fontFamily = TerminalTheme.mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        return
    }

    // Whether the window list is expanded. It is local to the switcher and is reset to false after
    // every pick or close.
    var menuOpen by remember { mutableStateOf(false) }
    // The first window flagged as focused supplies the label. If several are flagged, the earliest
    // in the list wins; if none are, the label falls back to the count, e.g. "3 windows".
    val focused = windows.firstOrNull { it.focused }
    // The Box wraps both the trigger and the DropdownMenu, so the menu is anchored to the trigger.
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .clip(shape)
                .background(HomeTokens.surfaceApp)
                .clickable(onClickLabel = "Choose a window", role = Role.Button) { menuOpen = true }
                .padding(start = 14.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusDot(status)
            Spacer(Modifier.width(10.dp))
            // The focused window's title, or the window count when none is focused.
            Text(
                text = focused?.label ?: "${windows.size} windows",
                color = HomeTokens.textPrimary,
                fontSize = 14.sp,
                fontFamily = TerminalTheme.mono,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The count badge appears only for two or more windows, because with one window the
            // label already identifies it.
            if (windows.size > 1) {
                Spacer(Modifier.width(6.dp))
                Text(
                    windows.size.toString(),
                    color = HomeTokens.textDim,
                    fontSize = 11.sp,
                    fontFamily = TerminalTheme.mono,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                        .background(HomeTokens.hairline.copy(alpha = 0.7f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
            // The arrow is the only element in the trigger with its own description, "Open
            // windows".
            Icon(
                Icons.Outlined.ArrowDropDown,
                contentDescription = "Open windows",
                modifier = Modifier.size(24.dp),
                tint = HomeTokens.textDim
            )
        }
        // The menu opens when menuOpen is true. Tapping outside it calls onDismissRequest, which
        // clears the flag.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
            containerColor = HomeTokens.surfaceApp
        ) {
            // One item per window, in list order. The focused window is drawn in the accent colour
            // and a medium weight.
            windows.forEach { window ->
                DropdownMenuItem(
                    text = {
                        Text(
                            window.label,
                            color = if (window.focused) HomeTokens.accent else HomeTokens.textPrimary,
                            fontSize = 14.sp,
                            fontFamily = TerminalTheme.mono,
                            fontWeight = if (window.focused) FontWeight.Medium else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.widthIn(max = 220.dp)
                        )
                    },
                    onClick = {
                        onActivate(window)
                        menuOpen = false
                    },
                    // A close control beside each title.
                    trailingIcon = {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .clickable(
                                    role = Role.Button,
                                    onClickLabel = "Close ${window.label}"
                                ) {
                                    // The close control has its own clickable, so a tap on it
                                    // calls onClose for that window instead of the item's
                                    // onActivate. Either path then collapses the menu.
                                    onClose(window)
                                    menuOpen = false
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Outlined.Close,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = HomeTokens.textDim
                            )
                        }
                    }
                )
            }
        }
    }
}

/**
 * Desktop applications laid out as a grid over the desktop. A `null` list shows
 * a loading indicator.
 */
@Composable
fun DesktopAppDrawer(
    apps: List<DesktopApp>?,
    rootfs: File,
    onLaunch: (DesktopApp) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A tap on the scrim always dismisses; a tap on the sheet never reaches it.
    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The sheet's empty clickable with no indication absorbs taps on the sheet, which is what
        // keeps them from reaching the scrim's onDismiss. widthIn(max = 680dp) is applied before
        // fillMaxWidth, so the sheet fills narrow screens but stops at 680dp; its height is capped
        // at 560dp.
        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp)
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { },
            shape = androidx.compose.foundation.shape.RoundedCornerShape(22.dp),
            color = HomeTokens.surfaceApp,
            shadowElevation = 12.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, HomeTokens.hairline.copy(alpha = 0.7f))
        ) {
            // The heading row, the rule and the body are stacked inside the sheet.
            Column(Modifier.padding(top = 18.dp)) {
                Row(
                    Modifier.padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        "Applications",
                        color = HomeTokens.textPrimary,
                        fontSize = 16.sp,
                        fontFamily = TerminalTheme.mono,
                        fontWeight = FontWeight.Medium
                    )
                    // The count shows only for a loaded, non-empty list. isNullOrEmpty smart-casts
                    // apps to non-null, which is what allows apps.size without !!.
                    if (!apps.isNullOrEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "${apps.size}",
                            color = HomeTokens.textDim,
                            fontSize = 12.sp,
                            fontFamily = TerminalTheme.mono,
                            modifier = Modifier.padding(bottom = 1.dp)
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // A hairline rule under the heading.
                Box(Modifier.fillMaxWidth().height(1.dp).background(HomeTokens.hairline.copy(alpha = 0.5f)))
                // Three cases: a null list shows a spinner in a 160dp-tall box, an empty list
                // shows install guidance, and anything else shows the grid.
                if (apps == null) {
                    Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(strokeWidth = 2.dp, color = HomeTokens.accent)
                    }
                } else if (apps.isEmpty()) {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(
                            "No desktop applications are installed yet. Install one in the Linux terminal (for example with apt install) and it appears here.",
                            color = HomeTokens.textDim,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // `Adaptive` packs as many columns as fit the width.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(96.dp),
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Keying by app.id ties each tile, including its loaded icon, to its app
                        // when the list changes. Lazy grids reject duplicate keys, so ids must be
                        // unique within the list.
                        items(apps, key = { it.id }) { app ->
                            AppTile(app, rootfs) { onLaunch(app) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun AppTile(app: DesktopApp, rootfs: File, onClick: () -> Unit) {
    // Each tile fills its grid cell's width. clip comes before clickable, so the press ripple
    // keeps the 16dp rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
            .clickable(onClickLabel = "Open ${app.name}", role = Role.Button, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppIcon(app, rootfs)
        Spacer(Modifier.size(8.dp))
        // Up to two lines for long names.
        Text(
            app.name,
            color = HomeTokens.textPrimary,
            fontSize = 12.sp,
            lineHeight = 15.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** The app's icon, or a letter tile while none is loaded. */
@Composable
private fun AppIcon(app: DesktopApp, rootfs: File) {
    // The icon loads off the main thread; until then the letter tile shows.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, app.id, rootfs) {
        // loadAppIconBitmap runs on the IO dispatcher, and its result, null included, becomes the
        // state value. The load restarts when app.id or rootfs changes and is cancelled when the
        // tile leaves composition.
        value = withContext(Dispatchers.IO) { loadAppIconBitmap(rootfs, app) }
    }
    // The delegated state is copied into a local val so the null check can smart-cast it.
    val image = bitmap
    if (image != null) {
        Image(image, null, Modifier.size(52.dp))
    } else {
        // The app's initial on a tile.
        Box(
            Modifier
                .size(52.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(15.dp))
                .background(HomeTokens.surfaceBanner),
            contentAlignment = Alignment.Center
        ) {
            // The name's first character, uppercased. An empty name shows "?".
            Text(
                app.name.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                color = HomeTokens.textPrimary,
                fontSize = 22.sp,
                fontFamily = TerminalTheme.mono
            )
        }
    }
}

/**
 * The count of desktop background processes against Android's limit of 32,
 * with a shortcut to fix it and a way to hide the note.
 */
@Composable
fun ProcessLimitNote(
    count: Int,
    onFix: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The note is a single row. The message takes weight(1f, fill = false), so long text wraps
    // while "Fix" and the close control keep their space.
    Row(
        modifier = modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
            .background(HomeTokens.surfaceBanner.copy(alpha = 0.94f))
            .padding(start = 14.dp, end = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The limit 32 is fixed in the string and count is inserted as given, so a count of 40
        // reads "40 of 32 background processes".
        Text(
            "$count of 32 background processes. Android may end the desktop above 32.",
            color = HomeTokens.textPrimary,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f, fill = false).padding(vertical = 8.dp)
        )
        Spacer(Modifier.width(8.dp))
        // The click label announces Developer options, but the action itself is whatever onFix
        // does.
        Text(
            "Fix",
            color = HomeTokens.accent,
            fontSize = 13.sp,
            fontFamily = TerminalTheme.mono,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                .clickable(
                    onClickLabel = "Open Developer options",
                    role = Role.Button,
                    onClick = onFix
                )
                .padding(horizontal = 10.dp, vertical = 8.dp)
        )
        // A 36dp circular hit area around a 16dp icon, so the small close mark is easy to tap.
        Box(
            Modifier
                .size(36.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .clickable(
                    onClickLabel = "Hide this note",
                    role = Role.Button,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Hide note",
                modifier = Modifier.size(16.dp),
                tint = HomeTokens.textDim
            )
        }
    }
}
