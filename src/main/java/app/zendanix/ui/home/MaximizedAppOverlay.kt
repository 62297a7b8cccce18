/*
 * Shows one Home app full-screen by growing a host box from the app's card rectangle to the space
 * above the keyboard, then composing the app inside it. A single Animatable drives the box's
 * offset, measured size, corner radius and shadow, and each frame reads progress.value only in the
 * layout, placement and draw phases. Two launched effects share the dismissing and contentReady
 * flags: one expands the box on entry, and the other clears the content, collapses the box and
 * then calls onMinimized. An id that does not resolve gets a fallback page inside the same
 * animated box.
 */
package app.zendanix.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloseFullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp

import app.zendanix.runtime.RuntimeState
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppStateStore
import app.zendanix.widget.HomeApplication
import app.zendanix.widget.HomeApplications
import app.zendanix.widget.WidgetNav

import kotlin.math.roundToInt

/**
 * Full-screen overlay for a maximized Home app.
 *
 * The overlay grows from the app's card bounds ([sourceBounds]) to the full
 * available size, with a rounded corner that shrinks to zero on the way.
 * Minimizing (the chrome button or system Back) runs the animation in
 * reverse and calls [onMinimized] once it has finished.
 */
@Composable
fun MaximizedAppOverlay(
    appId: String,
    sourceBounds: Rect,
    keyboardBottomInsetPx: Int,
    runtimeState: RuntimeState,
    stateStore: HomeAppStateStore,
    externalApps: List<HomeApplication>,
    nav: WidgetNav,
    onMinimized: () -> Unit,
) {
    // The safe cast turns any resolve result other than Found into a null application, and a null
    // application selects MissingMaximizedPage below.
    val application = (HomeApplications.resolve(
        appId,
        externalApps,
    ) as? HomeApplications.Resolved.Found)?.application
    // Only non-external apps get their name shown in the chrome.
    val isExternalApp = application != null &&
        externalApps.any { it.spec.id == application.spec.id }

    // 0f = card rect, 1f = full bounds. Animated once up and once down.
    val progress = remember { Animatable(0f) }
    // Back, the chrome button, the app's own toggle and the fallback page all set this flag to
    // true, and nothing here sets it back to false, so the collapse runs at most once per
    // composition.
    var dismissing by remember { mutableStateOf(false) }
    // The content is shown only after the expansion has finished and is
    // hidden again before the collapse starts.
    var contentReady by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once on entry. If dismissing turns true during the expansion,
    // the collapse's animateTo cancels this animation, and contentReady = true is never reached.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(durationMillis = 260, easing = FastOutSlowInEasing))
        contentReady = true
    }
    // Keyed on dismissing, so this restarts when the flag flips, and the initial false pass does
    // nothing. If the overlay leaves composition mid-collapse, the coroutine is cancelled and
    // onMinimized is not called.
    LaunchedEffect(dismissing) {
        if (dismissing) {
            contentReady = false
            progress.animateTo(0f, tween(durationMillis = 220, easing = FastOutSlowInEasing))
            onMinimized()
        }
    }

    val density = LocalDensity.current
    // The hero radius is converted to pixels once, because graphicsLayer and drawBehind below work
    // in px.
    val heroRadiusPx = with(density) { HomeTokens.heroRadius.toPx() }
    // Height of the navigation bar, used to keep the content clear of it
    // while the keyboard is down.
    val navBarBottom = with(density) {
        // getBottom returns pixels, and the value is turned into Dp so it can be added to 52.dp in
        // the content padding.
        WindowInsets.navigationBars
            .getBottom(this)
            .toDp()
    }

    // System Back minimizes the overlay.
    BackHandler(enabled = !dismissing) { dismissing = true }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // While the keyboard is open the overlay ends above it instead of
        // filling the full height.
        val fullWidth = constraints.maxWidth.toFloat()
        // Worked example: maxHeight 2400 px with a 900 px keyboard gives a target height of 1500
        // px. The coerce keeps the target at zero or above if the inset exceeds the height.
        val fullHeight = (constraints.maxHeight.toFloat() - keyboardBottomInsetPx)
            .coerceAtLeast(0f)
        val cardLeft = sourceBounds.left
        val cardTop = sourceBounds.top
        // Clamping to at least 1 px means an empty or inverted source rect still starts the
        // animation from a positive size.
        val cardWidth = (sourceBounds.right - sourceBounds.left).coerceAtLeast(1f)
        val cardHeight = (sourceBounds.bottom - sourceBounds.top).coerceAtLeast(1f)
        // Rebuilt on every recomposition. With isMaximized true, onToggleMaximize can only start
        // the collapse, and it is guarded so a second call changes nothing.
        val appContext = HomeAppContext(
            nav = nav,
            runtimeState = runtimeState,
            stateStore = stateStore,
            isMaximized = true,
            onToggleMaximize = { if (!dismissing) dismissing = true },
        )

        val hostModifier = Modifier
            .offset {
                // The offset lambda reads progress.value during placement, so animation frames
                // move the box without recomposing. Worked example: cardLeft 48 at progress 0.5
                // gives x = 24.
                IntOffset(
                    lerp(cardLeft, 0f, progress.value).roundToInt(),
                    lerp(cardTop, 0f, progress.value).roundToInt(),
                )
            }
            .layout { measurable, _ ->
                val measuredWidth = lerp(cardWidth, fullWidth, progress.value)
                    .roundToInt().coerceAtLeast(1)
                // The incoming constraints are ignored and the child is forced to the interpolated
                // size. Worked example: cardHeight 300 and fullHeight 1500 at progress 0.25 give
                // 600 px.
                val measuredHeight = lerp(cardHeight, fullHeight, progress.value)
                    .roundToInt().coerceAtLeast(1)
                val placeable = measurable.measure(
                    Constraints.fixed(measuredWidth, measuredHeight),
                )
                // The box is placed at (0, 0) because the offset modifier before this one already
                // positions it.
                layout(measuredWidth, measuredHeight) { placeable.place(0, 0) }
            }
            .graphicsLayer {
                // The radius shrinks from heroRadiusPx at progress 0 to 0 at progress 1, and
                // clipping to the same shape keeps the content inside the rounded corners.
                shape = RoundedCornerShape(lerp(heroRadiusPx, 0f, progress.value))
                clip = true
                // The shadow grows from 0 px on the card to 10 px when fully expanded.
                shadowElevation = progress.value * 10f
            }
            .drawBehind {
                // Paint the overlay surface with the same animated corner
                // radius as the clip.
                drawRoundRect(
                    color = HomeTokens.surfaceMaximized,
                    cornerRadius = CornerRadius(
                        lerp(heroRadiusPx, 0f, progress.value),
                    ),
                )
            }
            // Empty handler: no gestures are handled here.
            .pointerInput(Unit) { }

        // Both branches sit inside the animated host, so the fallback page expands and collapses
        // just like a real app.
        Box(hostModifier) {
            if (application == null) {
                // The app id did not resolve to an application.
                MissingMaximizedPage(appId) { dismissing = true }
            } else {
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding(),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, end = 12.dp, bottom = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The title is skipped for ids found in externalApps, so for those apps
                        // the row holds only the spacer and the minimize button.
                        if (!isExternalApp) {
                            Text(
                                text = application.spec.name,
                                color = HomeTokens.textPrimary,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // The weighted spacer takes the leftover width, which pushes the minimize
                        // button to the row's end.
                        Spacer(Modifier.weight(1f))
                        // Minimize: the close-fullscreen icon in a hairline square.
                        // Shrinks the overlay back toward its card.
                        Box(
                            Modifier
                                .size(width = 40.dp, height = 28.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(HomeTokens.surfaceRaised)
                                .border(1.dp, HomeTokens.hairline, RoundedCornerShape(8.dp))
                                .clickable(onClick = { if (!dismissing) dismissing = true }),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.CloseFullscreen,
                                contentDescription = "Minimize",
                                tint = HomeTokens.textDim,
                                modifier = Modifier.size(14.dp),
                            )
                        }
                    }
                    // Takes all height below the header row, caps the width at contentMaxWidth and
                    // centres the box when the overlay is wider than that cap.
                    Box(
                        Modifier
                            .weight(1f)
                            .widthIn(max = HomeTokens.contentMaxWidth)
                            .align(Alignment.CenterHorizontally)
                            // With the keyboard down the bottom padding keeps
                            // the content above the navigation bar.
                            .padding(
                                start = 20.dp,
                                top = 0.dp,
                                end = 20.dp,
                                bottom = if (keyboardBottomInsetPx == 0) {
                                    // Clears the navigation bar plus a fixed 52 dp margin, and
                                    // applies only while the keyboard is down.
                                    navBarBottom + 52.dp
                                } else {
                                    // No bottom padding is needed with the keyboard up, because
                                    // fullHeight already ends above the keyboard.
                                    0.dp
                                },
                            ),
                    ) {
                        // Content is composed only once the expansion has
                        // finished; nothing here reads progress.value.
                        if (contentReady) {
                            // The app is composed only when the store exposes saveables. The
                            // "max:" key gives each app id its own saved-state scope, so
                            // rememberSaveable values inside the maximized content are restored
                            // under that key.
                            stateStore.saveables?.let { saveables ->
                                saveables.SaveableStateProvider("max:$appId") {
                                    application.Content(appContext)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fallback for an unresolved id: a heading, the raw id, and a Minimize button that hands control
 * back to the caller's dismiss logic.
 */
@Composable
private fun MissingMaximizedPage(appId: String, onMinimize: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
    ) {
        Text(
            text = "Missing application",
            color = HomeTokens.textPrimary,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.size(2.dp))
        // The requested id is shown verbatim in small dimmed monospace, so it can be compared
        // against the registered app ids.
        Text(
            text = appId,
            color = HomeTokens.textDim.copy(alpha = 0.7f),
            fontFamily = TerminalTheme.mono,
            fontSize = 11.sp,
        )
        Spacer(Modifier.size(16.dp))
        // The button calls onMinimize with no dismissing guard. Repeated taps only set the flag to
        // true again, which leaves it unchanged and does not restart the collapse effect.
        Box(
            Modifier
                .size(width = 96.dp, height = 32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(HomeTokens.surfaceRaised)
                .border(1.dp, HomeTokens.hairline, RoundedCornerShape(8.dp))
                .clickable(onClick = onMinimize),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Minimize",
                color = HomeTokens.textDim,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
