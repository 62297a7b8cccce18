/*
 * Shows the configured Home applications as a horizontally paged carousel of cards, or a single
 * prompt card when none are configured. Data flows two ways: an incoming selected id moves the
 * pager, and each settled page is reported back as the selection, with a pending flag keeping the
 * two from echoing each other. For external plugins, the quarantined and struck sets collected
 * from PluginGuard decide whether a page shows a paused card, a name-only placeholder or the real
 * content. Each real card records its window rect so a maximize request can pass where it started.
 * Every card variant is drawn through the shared ApplicationCard frame.
 */
package app.zendanix.ui.home

import android.os.SystemClock
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

import app.zendanix.runtime.RuntimeState
import app.zendanix.settings.CardSize
import app.zendanix.ui.theme.LocalAuroraPhase
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.ui.theme.auroraEdge
import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppStateStore
import app.zendanix.widget.HomeApplication
import app.zendanix.widget.HomeApplications
import app.zendanix.widget.WidgetNav
import app.zendanix.widget.external.PluginGuard

/** Settle delay of the carousel: a page counts as mounted this long after it became current,
 *  and a selection arriving this soon after the host appeared jumps instead of animating. */
private const val PLUGIN_MOUNT_DELAY_MS = 120L

/**
 * The swipeable card carousel: one card per configured Home application, paged horizontally.
 * Each card renders the application's own [HomeApplication.Content]. The settled pager page is
 * reported as the selected application, and a new [selectedAppId] moves the pager to it.
 */
@Composable
fun HomeApplicationHost(
    appIds: List<String>,
    cardSize: CardSize,
    cardScaleOverride: Float? = null,
    runtimeState: RuntimeState,
    stateStore: HomeAppStateStore,
    externalApps: List<HomeApplication>,
    selectedAppId: String?,
    onSelectedAppChanged: (String) -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenLinuxShell: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenGuestFiles: () -> Unit,
    onOpenTerminalWith: (String) -> Unit = { onOpenTerminal() },
    onOpenWidgetSettings: () -> Unit,
    onOpenCompanionUrl: (String) -> Unit,
    onMaximizeAppRequest: (appId: String, fromRect: Rect) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // Card height follows the override scale when given, else the configured card size.
    val cardHeight = HomeTokens.homeAppCardHeight(cardScaleOverride ?: cardSize.scale)
    // The on-screen rect per card id, reported by onGloballyPositioned.
    val cardBounds = remember { mutableStateMapOf<String, Rect>() }

    // Adapts the host's plain callbacks to the WidgetNav interface given to each application. It
    // is keyed on every forwarded callback, so the object is rebuilt whenever any of them changes
    // identity, and an application never calls a stale lambda.
    val nav = remember(
        onOpenTerminal, onOpenTerminalWith, onOpenLinuxShell, onOpenDiagnostics,
        onOpenGuestFiles, onOpenWidgetSettings, onOpenCompanionUrl,
    ) {
        object : WidgetNav {
            override fun openTerminal() = onOpenTerminal()
            override fun openTerminalWith(command: String) = onOpenTerminalWith(command)
            override fun openLinuxShell() = onOpenLinuxShell()
            override fun openDiagnostics() = onOpenDiagnostics()
            override fun openGuestFiles() = onOpenGuestFiles()
            override fun openWidgetSettings() = onOpenWidgetSettings()
            override fun openCompanion(url: String) = onOpenCompanionUrl(url)
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no ids, no pager state is created at all, so the indexing into appIds below never
        // sees an empty list.
        if (appIds.isEmpty()) {
            EmptyCarouselCard(cardHeight, onOpenWidgetSettings)
        } else {
            // An absent or unknown selection gives indexOf of -1, which is raised to page 0. For
            // example, with ids [a, b, c], selecting "c" gives 2 and selecting "z" gives 0. This
            // value only seeds a newly created pager state; later selections are applied by the
            // effect further down.
            val initialPage = remember(appIds, selectedAppId) {
                val index = if (selectedAppId != null) appIds.indexOf(selectedAppId) else -1
                index.coerceAtLeast(0)
            }
            // Remembered per list so the pager's count lambda reads the size of the list it was
            // built with.
            val pageCount = remember(appIds) {
                { appIds.size }
            }
            // The pager state and the two flags below are shared by the three effects that follow
            // and by the page content.
            val pagerState = rememberPagerState(initialPage = initialPage, pageCount = pageCount)
            // True while the pager is being moved to the selected app, so that move is not
            // reported back as a user selection.
            val mountPending = remember { mutableStateOf(false) }
            // Uptime at which the carousel first appeared.
            val shownAt = remember { mutableStateOf(0L) }
            // Until this effect runs, shownAt is 0. In that case the elapsed time below equals the
            // whole device uptime, so a move then animates rather than jumps.
            LaunchedEffect(Unit) { shownAt.value = SystemClock.uptimeMillis() }

            // Move the pager to the selected app.
            LaunchedEffect(appIds, selectedAppId) {
                // A null selection leaves the pager wherever the user put it.
                val id = selectedAppId ?: return@LaunchedEffect
                val target = appIds.indexOf(id)
                // An id that is not in the list (index -1), or one already on the current page,
                // causes no move.
                if (target >= 0 && target != pagerState.currentPage) {
                    // Raised before the scroll so the settled-page collector does not report the
                    // move as a user choice. The finally block lowers it even when this effect is
                    // cancelled mid-animation by a newer selection.
                    mountPending.value = true
                    try {
                        // For example, if the host appeared at uptime 1000 and a selection arrives
                        // at 1050, the 50 ms elapsed is below 120, so it jumps. At 1300 it
                        // animates instead.
                        if (SystemClock.uptimeMillis() - shownAt.value < PLUGIN_MOUNT_DELAY_MS) {
                            pagerState.scrollToPage(target)
                        } else {
                            pagerState.animateScrollToPage(target)
                        }
                    } finally {
                        mountPending.value = false
                    }
                }
            }
            // Report the settled page back as the selection, except while the pager is being
            // moved to a selection.
            val appIdsState = rememberUpdatedState(appIds)
            // Reading mountPending.value here subscribes this composition to the flag. The
            // collector then sees the value captured at the latest recomposition.
            val mountPendingState = rememberUpdatedState(mountPending.value)
            val onSelectedAppChangedState = rememberUpdatedState(onSelectedAppChanged)
            // Keyed only on the pager state, so the collector survives changes to the list or the
            // callback and reads their latest values through the updated-state holders.
            // snapshotFlow emits the starting settled page at once, so the initial page is
            // reported on first show unless a move is pending.
            LaunchedEffect(pagerState) {
                snapshotFlow { pagerState.settledPage }
                    .collect { settled ->
                        if (mountPendingState.value) return@collect
                        // getOrNull skips a settled index that is past the end of a list that has
                        // since shrunk.
                        val settledId = appIdsState.value.getOrNull(settled) ?: return@collect
                        onSelectedAppChangedState.value(settledId)
                    }
            }

            // Collected so quarantine and strike changes recompose the carousel.
            val quarantined by PluginGuard.quarantined.collectAsState()

            // A set of external plugin ids, rebuilt only when the external list changes, so each
            // page checks membership without scanning the list.
            val externalIds = remember(externalApps) {
                val ids = java.util.HashSet<String>()
                for (application in externalApps) {
                    ids.add(application.spec.id)
                }
                ids
            }

            val struck by PluginGuard.struck.collectAsState()
            // Read during composition so pages recompose when the pager settles, which can swap a
            // struck placeholder for real content.
            val settledPage = pagerState.settledPage

            // The page that has been current for PLUGIN_MOUNT_DELAY_MS; struck plugins mount on
            // it or on the settled page only.
            val mountPage = remember { mutableStateOf(pagerState.currentPage) }
            // collectLatest cancels the pending delay whenever the current page changes again, so
            // only a page that stays current for the full delay becomes the mount page. For
            // example, swiping from page 0 past 1 to 2 within 80 ms moves mountPage straight from
            // 0 to 2, and page 1 is never mounted.
            LaunchedEffect(pagerState) {
                snapshotFlow { pagerState.currentPage }
                    .collectLatest { page ->
                        delay(PLUGIN_MOUNT_DELAY_MS)
                        mountPage.value = page
                    }
            }

            // Pages are keyed by app id, so a page's composition and saved state follow the
            // application when the list is reordered.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
                pageSpacing = 12.dp,
                key = { appIds[it] },
            ) { page ->
                val appId = appIds[page]
                val external = appId in externalIds
                // A missing app still gets a card and stays in the carousel.
                val resolved = HomeApplications.resolve(appId, externalApps)
                // Does nothing while no rect has been recorded for this id. The trailing Unit
                // gives the lambda a plain () -> Unit type for both the button and the context.
                val onMaximize = {
                    cardBounds[appId]?.let { onMaximizeAppRequest(appId, it) }
                    Unit
                }
                when (resolved) {
                    is HomeApplications.Resolved.Found -> {
                        // Quarantine is checked before strikes, so a quarantined plugin never
                        // composes its content. Ids that are not external always fall through to
                        // the real card.
                        when {
                            // Quarantined plugins show a Paused card with a re-enable action.
                            external && appId in quarantined -> {
                                PausedPluginCard(
                                    appId = appId,
                                    heightDp = cardHeight,
                                    onReenable = { PluginGuard.reenable(appId) },
                                )
                            }
                            // A struck plugin away from the settled and mounted pages shows a placeholder.
                            (external && appId in struck && page != settledPage &&
                                page != mountPage.value) -> {
                                // The placeholder shows only the application's name, taken from
                                // its spec.
                                PluginPlaceholderCard(resolved.application.spec.name, cardHeight)
                            }
                            else -> Box(
                                modifier = Modifier.onGloballyPositioned { coords ->
                                    cardBounds[appIds[page]] = coords.boundsInWindow()
                                },
                            ) {
                                // The maximize button is passed as top-end chrome, which
                                // ApplicationCard composes after the content so it sits above it.
                                // The Box around the card stores the card's window bounds under
                                // its id.
                                ApplicationCard(
                                    heightDp = cardHeight,
                                    auroraPhase = LocalAuroraPhase.current,
                                    topEnd = { MaximizeCardButton(onClick = onMaximize) },
                                    content = {
                                        // The card is only composed when the store offers saveable state.
                                        val saveableStateStore = stateStore.saveables
                                        if (saveableStateStore != null) {
                                            // Saveable state is keyed per app id, so each card's
                                            // remembered UI state is kept apart and restored when
                                            // its page is composed again.
                                            saveableStateStore.SaveableStateProvider(key = "mini:$appId") {
                                                if (external) {
                                                    PluginPresence(pluginId = appId)
                                                }
                                                // Each application gets the shared nav adapter, the
                                                // runtime state and the store. The same maximize
                                                // action is passed in as onToggleMaximize, so the
                                                // application can trigger it from inside.
                                                resolved.application.Content(
                                                    HomeAppContext(
                                                        nav = nav,
                                                        runtimeState = runtimeState,
                                                        stateStore = stateStore,
                                                        onToggleMaximize = onMaximize,
                                                    ),
                                                )
                                            }
                                        }
                                    },
                                )
                            }
                        }
                    }
                    is HomeApplications.Resolved.Missing -> {
                        // The card stays in the carousel and shows the unresolved id, so the
                        // pager's indices still match appIds.
                        MissingApplicationCard(resolved.id, cardHeight)
                    }
                }
            }

            // Centered page indicator when there is more than one card.
            if (appIds.size > 1) {
                Spacer(modifier = Modifier.height(6.dp))
                // Follows currentPage rather than settledPage, so the active dot moves during a
                // swipe before the pager settles.
                CarouselDots(
                    count = appIds.size,
                    active = pagerState.currentPage,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
        }
    }
}

/**
 * Declared on BoxScope so it can pin itself to the top-end corner of the card's Box. The clip
 * comes before the background and the click area, so both follow the 8 dp rounded shape.
 */
@Composable
private fun BoxScope.MaximizeCardButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .size(40.dp, 28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(HomeTokens.surfaceRaised)
            .border(1.dp, HomeTokens.hairline, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.OpenInFull,
            contentDescription = "Maximize",
            modifier = Modifier.size(14.dp),
            tint = HomeTokens.textDim,
        )
    }
}

/**
 * Rounded, aurora-edged surface that hosts a Home application card, with optional top-end chrome
 * drawn above the content.
 */
@Composable
private fun ApplicationCard(
    heightDp: Dp,
    auroraPhase: State<Float>,
    topEnd: (@Composable BoxScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here. The outer 20 dp padding insets the card from the page edges.
    // Clipping then rounds the background and the aurora edge. The final 16 dp padding insets only
    // the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .height(heightDp)
            .clip(RoundedCornerShape(HomeTokens.heroRadius))
            .background(HomeTokens.surfaceEnv)
            .auroraEdge(auroraPhase, HomeTokens.heroRadius)
            .padding(16.dp),
    ) {
        // Children of a Box draw in order, so composing the chrome after the content places it on
        // top.
        content()
        topEnd?.invoke(this)
    }
}

/**
 * Stand-in for a struck plugin page that is neither the settled nor the mounted page, so the
 * plugin's own content is not composed there.
 */
@Composable
private fun PluginPlaceholderCard(name: String, heightDp: Dp) {
    // Uses the dim text colour and shows no actions; the plugin itself is not composed on this
    // page.
    ApplicationCard(heightDp = heightDp, auroraPhase = LocalAuroraPhase.current) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = name,
                color = HomeTokens.textDim,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

/**
 * Shown in place of a quarantined plugin; TRY AGAIN calls [onReenable].
 */
@Composable
private fun PausedPluginCard(appId: String, heightDp: Dp, onReenable: () -> Unit) {
    // Built from the same frame and type scale as the missing-application card, with a retry
    // action below the explanation.
    ApplicationCard(heightDp = heightDp, auroraPhase = LocalAuroraPhase.current) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "Paused",
                color = HomeTokens.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "$appId was on screen when ZendaNix stopped 3 times in a day, so it is not loaded.",
                color = HomeTokens.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Clickable comes before padding, so the 6 dp vertical padding is part of the tappable
            // area.
            Text(
                text = "TRY AGAIN",
                color = HomeTokens.textPrimary,
                fontFamily = TerminalTheme.mono,
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable(onClick = onReenable)
                    .padding(vertical = 6.dp),
            )
        }
    }
}

/**
 * Shows a fixed heading and a settings hint, then the raw id in mono at 70% alpha so the user can
 * see which entry failed to resolve.
 */
@Composable
private fun MissingApplicationCard(appId: String, heightDp: Dp) {
    ApplicationCard(heightDp = heightDp, auroraPhase = LocalAuroraPhase.current) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "Missing application",
                color = HomeTokens.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "Manage in Settings → Home applications",
                color = HomeTokens.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = appId,
                color = HomeTokens.textDim.copy(alpha = 0.7f),
                fontFamily = TerminalTheme.mono,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Only shown when the id list is empty. Its button calls onManage, which the host wires to the
 * widget settings callback.
 */
@Composable
private fun EmptyCarouselCard(heightDp: Dp, onManage: () -> Unit) {
    ApplicationCard(heightDp = heightDp, auroraPhase = LocalAuroraPhase.current) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "No Home applications",
                color = HomeTokens.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "Add Servers, Git, SSH or more from Settings.",
                color = HomeTokens.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                onClick = onManage,
                modifier = Modifier.padding(top = 2.dp),
                content = ComposableSingletonsHomeApplicationHost.manageLabel,
            )
        }
    }
}

/**
 * Carousel page indicator: the active page is a wider accent pill, the others small dots.
 */
@Composable
private fun CarouselDots(count: Int, active: Int, modifier: Modifier = Modifier) {
    // Each dot animates its width over 150 ms while its height stays at 6 dp. With 3 px of padding
    // on each side, neighbouring dots sit 6 dp apart.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (index in 0 until count) {
            val isActive = index == active
            // For example, with count 3 and active 1 the widths settle at 6, 16 and 6 dp. When the
            // active page changes, the old pill shrinks as the new one grows.
            val width by animateDpAsState(
                targetValue = if (isActive) 16.dp else 6.dp,
                animationSpec = tween(
                    durationMillis = 150,
                    easing = FastOutSlowInEasing,
                ),
                label = "carouselDot",
            )
            // The circle shape on a box wider than it is tall gives a pill, so the active dot
            // reads as a rounded bar rather than a circle.
            Box(
                modifier = Modifier
                    .padding(horizontal = 3.dp)
                    .size(width, 6.dp)
                    .background(
                        color = if (isActive) HomeTokens.accent else HomeTokens.hairline,
                        shape = CircleShape,
                    ),
            )
        }
    }
}
