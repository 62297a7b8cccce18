/*
 * Draws the Home screen as one vertically scrolling column: a header, optional banners, the Home
 * application card host, the Terminal, Files and optional desktop tiles, then session, folder and
 * launcher sections. A Box stacks the maximized-app overlay above that column, and the launcher
 * removal dialog is composed after the Box. HomeScreen keeps two pieces of local state.
 * `maximizeFrom` maps an app id to the card rect its maximize request came from, and the overlay
 * reads that rect back. `launcherToRemove` is set by a long press on a launcher tile and cleared
 * by the dialog. Every other action is passed up through callbacks or the root's WidgetNav, so the
 * lists, notice and maximized id change only when the caller supplies new values.
 */
package app.zendanix.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zendanix.R
import app.zendanix.commercial.GateText
import app.zendanix.launchers.LauncherBadges
import app.zendanix.launchers.LauncherTileIcon
import app.zendanix.runtime.RuntimeState
import app.zendanix.settings.CardSize
import app.zendanix.terminal.AgentHomeSessionClaims
import app.zendanix.ui.theme.LocalAuroraPhase
import app.zendanix.ui.theme.auroraEdge
import app.zendanix.update.UpdateBanner
import app.zendanix.widget.HomeAppStateStore
import app.zendanix.widget.HomeApplication
import app.zendanix.widget.WidgetNav

/**
 * A terminal session row on Home: the session's id, its tab label, whether its process ended and
 * the agent it runs, if one is seen.
 */
data class HomeSession(
    val id: Long,
    val label: String,
    val finished: Boolean = false,
    val claim: AgentHomeSessionClaims.SessionClaim? = null,
)

/** A launcher tile on Home: a configured tool or companion, by id and display name. */
data class HomeLauncher(val id: String, val name: String)

/**
 * Home: the brand header, a notice banner, the card carousel of Home applications (a card can be
 * maximized into [MaximizedAppOverlay]), the Terminal and Files tiles, the active sessions, the
 * bookmarked folders and the launcher tiles.
 *
 * The dock state (ids, selection, per-app state, installed apps) comes from
 * HomeApplicationViewModel; [nav] is the root's WidgetNav, which the cards and the overlay use too.
 * [maximizedAppId] is held by the root, which clears it whenever it switches screens.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    runtimeState: RuntimeState,
    nav: WidgetNav,
    appIds: List<String>,
    selectedAppId: String?,
    onSelectedAppChanged: (String) -> Unit,
    stateStore: HomeAppStateStore,
    externalApps: List<HomeApplication>,
    cardSize: CardSize,
    cardScaleOverride: Float?,
    maximizedAppId: String?,
    onMaximizedAppIdChange: (String?) -> Unit,
    sessions: List<HomeSession>,
    onOpenSession: (Long) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenFiles: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenDesktop: (() -> Unit)? = null,
    launchers: List<HomeLauncher> = emptyList(),
    onOpenLauncher: (String) -> Unit = {},
    onHideLauncher: (String) -> Unit = {},
    onOpenExploreApps: (() -> Unit)? = null,
    folders: List<String> = emptyList(),
    onOpenFolder: (String) -> Unit = {},
    onOpenFolderInTerminal: (String) -> Unit = {},
    onRemoveFolder: (String) -> Unit = {},
    notice: String? = null,
    onDismissNotice: () -> Unit = {},
    keyboardBottomInsetPx: Int = 0,
    runtimeLine: GateText.RuntimeLine? = null,
    onRuntimeLineClick: () -> Unit = {},
) {
    // The cards draw their content only once the store holds a saveable state holder.
    stateStore.attachSaveables(rememberSaveableStateHolder())
    // The card rect a maximize request came from, so the overlay grows out of it.
    val maximizeFrom = remember { mutableStateMapOf<String, Rect>() }
    // Null means no dialog is shown. A long press on a launcher tile sets it, and the dismiss
    // request and both dialog buttons set it back to null. It is held with remember rather than
    // rememberSaveable, so a pending dialog is not restored if the activity is recreated.
    var launcherToRemove by remember { mutableStateOf<HomeLauncher?>(null) }

    // The column is composed first and the overlay second, so the overlay draws over the scrolled
    // content. The removal dialog sits outside this Box.
    Box(modifier.fillMaxSize().background(HomeTokens.surfaceHero)) {
        // All sections share one scroll state, so the header, banners, carousel, tiles and lists
        // scroll together. The header scrolls off the screen as well.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .widthIn(max = HomeTokens.contentMaxWidth)
                .align(Alignment.TopCenter)
                .padding(bottom = 24.dp),
        ) {
            // Settings is opened only from the header's icon button.
            HomeHeader(onOpenSettings)
            UpdateBanner()
            // The banner keeps no state of its own. It goes away only when the caller's
            // onDismissNotice makes `notice` null.
            if (notice != null) {
                // Diagnostics opens through the same nav call that the card host uses.
                NoticeBanner(notice, onDismissNotice, onOpenDiagnostics = { nav.openDiagnostics() })
            }
            // The banner shows only while the caller supplies a line, and a tap reaches
            // onRuntimeLineClick only when the line has failed.
            if (runtimeLine != null) RuntimeLineBanner(runtimeLine, onRuntimeLineClick)
            // Gap between the banners and the card carousel.
            Spacer(Modifier.height(12.dp))
            // Every card action is routed to the shared WidgetNav. In the maximize request, the
            // card's rect is stored before the id is reported, so the map already holds the rect
            // when the root passes the id back as maximizedAppId.
            HomeApplicationHost(
                appIds = appIds,
                cardSize = cardSize,
                cardScaleOverride = cardScaleOverride,
                runtimeState = runtimeState,
                stateStore = stateStore,
                externalApps = externalApps,
                selectedAppId = selectedAppId,
                onSelectedAppChanged = onSelectedAppChanged,
                onOpenTerminal = { nav.openTerminal() },
                onOpenLinuxShell = { nav.openLinuxShell() },
                onOpenDiagnostics = { nav.openDiagnostics() },
                onOpenGuestFiles = { nav.openGuestFiles() },
                onOpenTerminalWith = { nav.openTerminalWith(it) },
                onOpenWidgetSettings = { nav.openWidgetSettings() },
                onOpenCompanionUrl = { nav.openCompanion(it) },
                onMaximizeAppRequest = { appId, fromRect ->
                    maximizeFrom[appId] = fromRect
                    onMaximizedAppIdChange(appId)
                },
            )
            Spacer(Modifier.height(16.dp))
            // The Terminal and Files tiles share one row, and weight(1f) on each splits its width
            // equally.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title is a literal, and only the subtitle comes from string resources.
                HomeTile(
                    title = "Terminal",
                    subtitle = stringResource(R.string.terminal_card_subtitle),
                    onClick = { nav.openTerminal() },
                    modifier = Modifier.weight(1f),
                ) { TerminalMark(28.dp) }
                // Files uses the caller's onOpenFiles rather than a nav call, unlike the Terminal
                // tile.
                HomeTile(
                    title = "Files",
                    subtitle = "Linux and Android",
                    onClick = onOpenFiles,
                    modifier = Modifier.weight(1f),
                ) { Icon(Icons.Outlined.Folder, null, Modifier.size(28.dp), tint = HomeTokens.accent) }
            }
            // The desktop tile appears only when a callback is given. It spans the full row width
            // instead of half.
            if (onOpenDesktop != null) {
                Spacer(Modifier.height(12.dp))
                HomeTile(
                    title = "Linux desktop",
                    subtitle = "The guest's desktop, full screen",
                    onClick = onOpenDesktop,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                ) { MountainMark(28.dp) }
            }

            // The whole section, title included, is skipped when there are no sessions. Each row
            // reports only its session id upward.
            if (sessions.isNotEmpty()) {
                SectionTitle(stringResource(R.string.active_sessions_title))
                for (session in sessions) {
                    SessionRow(session, onClick = { onOpenSession(session.id) })
                }
            }

            // Folders are listed in the order given. Each path is captured separately for its
            // open, open-in-terminal and remove callbacks.
            if (folders.isNotEmpty()) {
                SectionTitle("Folders")
                for (path in folders) {
                    FolderRow(
                        path = path,
                        onOpen = { onOpenFolder(path) },
                        onOpenInTerminal = { onOpenFolderInTerminal(path) },
                        onRemove = { onRemoveFolder(path) },
                    )
                }
            }

            // This title is always shown. An empty launcher list gets the placeholder text below
            // instead of hiding the section.
            SectionTitle(stringResource(R.string.installed_apps_title))
            if (launchers.isEmpty()) {
                Text(
                    text = stringResource(R.string.installed_apps_empty),
                    color = HomeTokens.textDim,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
            } else {
                // Badges are computed from the launcher names and recomputed only when `launchers`
                // changes, because it is the remember key. They are read below by index, in the
                // same order as the names passed in.
                val badges = remember(launchers) { LauncherBadges.assign(launchers.map { it.name }) }
                // Each tile is a fixed 72dp wide, so the FlowRow wraps as many per line as fit,
                // with 12dp gaps both ways.
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A tap opens the launcher by id. A long press only records the launcher, and
                    // hiding waits for the dialog's confirm.
                    launchers.forEachIndexed { index, launcher ->
                        Column(
                            Modifier
                                .width(72.dp)
                                .combinedClickable(
                                    onClickLabel = launcher.name,
                                    onClick = { onOpenLauncher(launcher.id) },
                                    onLongClick = { launcherToRemove = launcher },
                                ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            LauncherTileIcon(launcher.id, launcher.name, badges[index], 56.dp)
                            Spacer(Modifier.height(4.dp))
                            // One line with an ellipsis keeps long names inside the 72dp tile
                            // width.
                            Text(
                                launcher.name,
                                color = HomeTokens.textPrimary,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            // The explore button appears only when the caller provides a handler.
            if (onOpenExploreApps != null) {
                TextButton(onClick = onOpenExploreApps, modifier = Modifier.padding(horizontal = 12.dp)) {
                    Text(stringResource(R.string.explore_apps), color = HomeTokens.accent)
                }
            }
        }

        // The overlay grows out of the rect recorded for this id. It falls back to Rect.Zero when
        // the map has none, for example when the id was set without a maximize request from a
        // card. Minimizing reports null upward. The map entry stays and is overwritten by the next
        // request for that app.
        if (maximizedAppId != null) {
            MaximizedAppOverlay(
                appId = maximizedAppId,
                sourceBounds = maximizeFrom[maximizedAppId] ?: Rect.Zero,
                keyboardBottomInsetPx = keyboardBottomInsetPx,
                runtimeState = runtimeState,
                stateStore = stateStore,
                externalApps = externalApps,
                nav = nav,
                onMinimized = { onMaximizedAppIdChange(null) },
            )
        }
    }

    // `let` captures the launcher, so its id and name stay available after the state is cleared.
    // The confirm button clears the state first and then calls onHideLauncher with that id.
    launcherToRemove?.let { launcher ->
        AlertDialog(
            onDismissRequest = { launcherToRemove = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        launcherToRemove = null
                        onHideLauncher(launcher.id)
                    },
                    content = ComposableSingletonsHomeScreen.removeLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { launcherToRemove = null },
                    content = ComposableSingletonsHomeScreen.cancelLabel,
                )
            },
            title = { Text("Remove ${launcher.name} from Home?") },
            text = ComposableSingletonsHomeScreen.removeLauncherNote,
        )
    }
}

/**
 * The brand mark, then the name and tagline column, which takes the remaining width through
 * weight(1f) and pushes the settings button to the end.
 */
@Composable
private fun HomeHeader(onOpenSettings: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandMark(36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.app_name),
                color = HomeTokens.onHero,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.home_tagline),
                color = HomeTokens.onHeroDim,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Outlined.Settings, contentDescription = "Settings", tint = HomeTokens.textDim)
        }
    }
}

/**
 * The outer padding acts as a margin around the tinted rounded shape, and the inner padding is
 * inside it. There is no inner bottom padding, so the button row sits at the bottom edge.
 */
@Composable
private fun NoticeBanner(text: String, onDismiss: () -> Unit, onOpenDiagnostics: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .background(HomeTokens.surfaceBanner, RoundedCornerShape(HomeTokens.chipRadius))
            .padding(start = 16.dp, end = 8.dp, top = 12.dp),
    ) {
        // The notice text is shown as given, with no line limit.
        Text(text, color = HomeTokens.textPrimary, style = MaterialTheme.typography.bodySmall)
        // Dismiss and Diagnostics are aligned to the banner's end.
        Row(Modifier.align(Alignment.End)) {
            TextButton(onClick = onDismiss, content = ComposableSingletonsHomeScreen.dismissLabel)
            TextButton(onClick = onOpenDiagnostics, content = ComposableSingletonsHomeScreen.diagnosticsLabel)
        }
    }
}

/** The Linux runtime's setup line ([GateText.runtimeLine]) with its bar; a failed line is tapped to try again. */
@Composable
private fun RuntimeLineBanner(line: GateText.RuntimeLine, onClick: () -> Unit) {
    // clickable comes after the background and before the inner padding, so the touch area covers
    // the whole rounded banner. It is enabled only when the line has failed.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .background(HomeTokens.surfaceBanner, RoundedCornerShape(HomeTokens.chipRadius))
            .clickable(enabled = line.failed, onClick = onClick)
            .padding(16.dp),
    ) {
        // A failed line is drawn in the danger color and has no progress bar.
        Text(line.text, color = if (line.failed) HomeTokens.danger else HomeTokens.textPrimary, style = MaterialTheme.typography.bodySmall)
        if (!line.failed) {
            Spacer(Modifier.height(8.dp))
            // The property is copied to a local val so the null check below holds for the value
            // the progress lambda captures.
            val fraction = line.fraction
            if (fraction != null) {
                // A known fraction gives a determinate bar.
                LinearProgressIndicator(progress = { fraction }, Modifier.fillMaxWidth(), color = HomeTokens.accent)
            } else {
                // With no fraction, the bar runs as an indeterminate animation.
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = HomeTokens.accent)
            }
        }
    }
}

/**
 * The tile's background, aurora edge and click area all share the heroRadius corners. Because
 * clickable precedes the padding, the whole tile responds to taps. The `mark` slot draws the
 * leading icon.
 */
@Composable
private fun HomeTile(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    mark: @Composable () -> Unit,
) {
    Row(
        modifier
            .background(HomeTokens.surfaceEnv, RoundedCornerShape(HomeTokens.heroRadius))
            .auroraEdge(LocalAuroraPhase.current, HomeTokens.heroRadius)
            .clickable(onClickLabel = title, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        mark()
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = HomeTokens.textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The subtitle is limited to one line, so tiles placed side by side keep the same
            // height for the same title size.
            Text(subtitle, color = HomeTokens.textDim, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Section titles are uppercased here, so callers pass ordinary-case text.
    HomeSectionLabel(text.uppercase(), Modifier.padding(start = 20.dp, top = 20.dp, bottom = 8.dp))
}

/**
 * One tappable row per session: a status dot, the label in the terminal's monospace font, and an
 * agent note when a claim is present.
 */
@Composable
private fun SessionRow(session: HomeSession, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = session.label, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is dim for a finished session and green otherwise.
        Box(
            Modifier
                .size(8.dp)
                .background(if (session.finished) HomeTokens.textDim else HomeTokens.runningGreen, CircleShape),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            session.label,
            color = HomeTokens.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = app.zendanix.ui.theme.TerminalTheme.mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Rows without a claim end after the label. With a claim, the agent name is followed by
        // its state, as in "Name · needs your input".
        session.claim?.let { claim ->
            Spacer(Modifier.width(8.dp))
            Text(
                "${claim.agentDisplayName} · " + when (claim.claim) {
                    AgentHomeSessionClaims.Claim.RUNNING -> "running"
                    AgentHomeSessionClaims.Claim.UNKNOWN -> "state unknown"
                    AgentHomeSessionClaims.Claim.ATTENTION_PERMISSION -> "requesting permission"
                    AgentHomeSessionClaims.Claim.ATTENTION_INPUT -> "needs your input"
                },
                color = if (claim.claim == AgentHomeSessionClaims.Claim.RUNNING) HomeTokens.textDim else HomeTokens.accent,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A bordered folder row whose tap opens a menu of actions instead of acting at once.
 */
@Composable
private fun FolderRow(path: String, onOpen: () -> Unit, onOpenInTerminal: () -> Unit, onRemove: () -> Unit) {
    // Each FolderRow keeps its own menu state.
    var menuOpen by remember { mutableStateOf(false) }
    // The display name is the last path segment, ignoring a trailing slash. "/sdcard/Projects/"
    // trims to "/sdcard/Projects" and gives "Projects". "notes", with no slash, stays "notes". "/"
    // trims to "" and falls back to "/".
    val name = path.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }
    // The Box holds both the row and the menu, so the DropdownMenu is positioned against this row.
    Box(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .border(1.dp, HomeTokens.hairline, RoundedCornerShape(HomeTokens.chipRadius))
                .clickable(onClickLabel = path) { menuOpen = true }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Folder, null, Modifier.size(18.dp), tint = HomeTokens.accent)
            Spacer(Modifier.width(10.dp))
            Text(name, color = HomeTokens.textPrimary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(8.dp))
            // The full path follows the name in dim text and is cut with an ellipsis when it is
            // too long.
            Text(path, color = HomeTokens.textDim, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Each item sets menuOpen to false before running its action, so the menu closes even when
        // the action navigates away.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            shape = RoundedCornerShape(HomeTokens.chipRadius),
            containerColor = HomeTokens.surfaceRaised,
        ) {
            DropdownMenuItem(
                text = ComposableSingletonsHomeScreen.openLabel,
                leadingIcon = ComposableSingletonsHomeScreen.folderIcon,
                onClick = { menuOpen = false; onOpen() },
            )
            DropdownMenuItem(
                text = ComposableSingletonsHomeScreen.openInTerminalLabel,
                leadingIcon = ComposableSingletonsHomeScreen.terminalIcon,
                onClick = { menuOpen = false; onOpenInTerminal() },
            )
            // The remove item names the folder by its display name, not its full path. Removal
            // happens immediately, with no confirmation dialog.
            DropdownMenuItem(
                text = { Text("Remove $name") },
                leadingIcon = ComposableSingletonsHomeScreen.closeIcon,
                onClick = { menuOpen = false; onRemove() },
            )
        }
    }
}
