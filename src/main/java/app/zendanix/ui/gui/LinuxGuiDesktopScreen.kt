/*
 * Hosts the full-screen Linux GUI desktop. It folds the runtime gate and the session controller's
 * fields into one UI status, and that status picks what the stage shows: a setup, failure, ended
 * or stopping panel, or a TextureView whose surface feeds the native display bridge. Touch and
 * mouse events on that view go through gesture and mouse routers to the controller. A frame loop,
 * keyed on the surface generation and the bridge phase, copies guest frames into the bridge once
 * per display frame. The TextureView callbacks and the Compose side share surfaceRef, uploadedSeq,
 * surfaceGeneration and the mirrored bridge fields, and syncBridge must run after each bridge call
 * so Compose sees the change.
 */
package app.zendanix.ui.gui

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.zendanix.displaybridge.DisplayBridgeSurfaceController
import app.zendanix.displaybridge.NativeDisplayBridge
import app.zendanix.gui.DesktopApp
import app.zendanix.gui.DesktopKeyboard
import app.zendanix.gui.DesktopPointerMode
import app.zendanix.gui.DesktopPresentation
import app.zendanix.gui.DesktopResolution
import app.zendanix.gui.DesktopSessionController
import app.zendanix.gui.GuestDesktopSession
import app.zendanix.keyboard.KeyboardState
import app.zendanix.runtime.RuntimeState
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.theme.TerminalTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import app.zendanix.R
import app.zendanix.ui.system.MidnightFilledButton
import app.zendanix.ui.system.MidnightQuietButton
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Surface
import androidx.compose.ui.semantics.Role
import app.zendanix.gui.GpuStatus
import app.zendanix.gui.ProcessBudget
import app.zendanix.ui.system.FactState
import app.zendanix.ui.system.MidnightFactRow
import app.zendanix.ui.system.MidnightSectionDivider
import androidx.compose.foundation.layout.heightIn
import android.content.Intent
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.Close

/**
 * SharedPreferences file name and key that persist, across launches, whether the trackpad hint has
 * been dismissed.
 */
private const val HINT_PREFS = "linux_desktop_ui"

private const val HINT_DISMISSED_KEY = "pointer_hint_dismissed"

/**
 * The full-screen Linux GUI desktop. Starts the guest session once the stage has a size,
 * presents its frames through the native display bridge, and shows the setup, failure and
 * ended states around it.
 */
@Composable
fun LinuxGuiDesktopScreen(
    runtimeState: RuntimeState,
    desktop: DesktopSessionController,
    pointerMode: DesktopPointerMode,
    desktopResolution: DesktopResolution,
    keyboardState: KeyboardState,
    keyboardVisible: Boolean,
    onPointerModeChange: (DesktopPointerMode) -> Unit,
    onBack: () -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenReadiness: () -> Unit,
    onRequestHideKeyboard: () -> Unit = {},
    onToggleKeyboard: () -> Unit = {},
    /**
     * Bottom inset in pixels, kept clear below the desktop stage for the soft keyboard.
     */
    keyboardInsetPx: Int = 0,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    // Remembered without a key, so the preferences object is looked up once for as long as this
    // composable stays in the composition.
    val prefs = remember { context.getSharedPreferences(HINT_PREFS, Context.MODE_PRIVATE) }
    // The platform's touch slop in pixels for this display, handed to the gesture router as the
    // distance that separates a tap from a drag.
    val touchSlop = remember(context) { ViewConfiguration.get(context).scaledTouchSlop.toFloat() }
    var hintDismissed by remember {
        // The read is wrapped in runCatching, so any exception while reading the flag counts as
        // "not dismissed" and the hint shows.
        mutableStateOf(runCatching { prefs.getBoolean(HINT_DISMISSED_KEY, false) }.getOrDefault(false))
    }
    // Reset whenever the desktop is no longer running.
    var limitWarningDismissed by remember { mutableStateOf(false) }
    // Kept both as a state object and as a delegated var, because the dock-request collector
    // receives the object itself and can open or close the details panel from outside composition.
    val detailsOpenState = remember { mutableStateOf(false) }
    var detailsOpen by detailsOpenState
    var drawerOpen by remember { mutableStateOf(false) }
    // The producer restarts on every drawerOpen change but only scans when the drawer opens, and
    // the scan runs on the IO dispatcher. The value starts as null until the first scan finishes.
    // The state is not reset, so a later opening shows the previous list until the new scan
    // replaces it.
    val apps by produceState<List<DesktopApp>?>(null, drawerOpen) {
        if (drawerOpen) {
            value = withContext(Dispatchers.IO) { scanDesktopApps(desktop) }
        }
    }

    // Pixel size of the inner stage box, written by onSizeChanged. It stays IntSize.Zero until the
    // first layout.
    var stageSize by remember { mutableStateOf(IntSize.Zero) }

    // Converts the current stage size and the chosen resolution into a guest size, then starts the
    // session. The Start, Try again and Start again buttons call this.
    fun startDesktop() {
        desktop.start(
            DesktopPresentation.guestSizeFor(stageSize.width, stageSize.height, desktopResolution),
        )
    }

    // Holds the live Surface so the bridge factory reads whatever surface is current.
    val surfaceRef = remember { DesktopSurfaceRef() }
    // Keys the frame loop so it restarts when the surface is recreated.
    var surfaceGeneration by remember { mutableIntStateOf(0) }
    // The bridge calls this factory with a width and height. It reads surfaceRef at call time, so
    // it builds a native bridge on whichever Surface is current, and it yields null when no
    // surface exists.
    val bridge = remember {
        DisplayBridgeSurfaceController { width, height ->
            surfaceRef.surface?.let { surface ->
                NativeDisplayBridge.create(surface, width, height)
            }
        }
    }
    // Compose mirrors of the bridge's phase, mode and last error. The bridge object itself is not
    // observed, so these change only when syncBridge or its callers copy them over.
    var bridgePhase by remember { mutableStateOf(bridge.phase) }
    var bridgeMode by remember { mutableStateOf(bridge.mode) }
    var bridgeError by remember { mutableStateOf<String?>(null) }

    fun syncBridge() {
        bridgePhase = bridge.phase
        bridgeMode = bridge.mode
        bridgeError = bridge.lastError
    }

    // Sequence number of the last frame the bridge accepted. A value of -1 means nothing has been
    // uploaded to the current surface yet, and the surface callback resets it to -1.
    var uploadedSeq by remember { mutableLongStateOf(-1L) }
    // Reused holder for snapshot pixels, handed to uploadFrame on the snapshot path of the frame
    // loop.
    val uploadBuffer = remember { FrameUploadBuffer() }

    // What the whole stage shows, derived from the runtime gate and the controller's state.
    val status = DesktopPresentation.uiStatus(
        runtimeState == RuntimeState.READY,
        desktop.phase,
        desktop.startError,
        desktop.stopInFlight,
    )

    // Clears the process-limit dismissal whenever the status leaves RUNNING, so the warning can
    // show again on the next run.
    LaunchedEffect(status) {
        if (status != DesktopPresentation.UiStatus.RUNNING) limitWarningDismissed = false
    }

    // True while a session is starting or running. It is passed to the toolbar.
    val sessionLive = status == DesktopPresentation.UiStatus.STARTING ||
        status == DesktopPresentation.UiStatus.RUNNING

    // Starts the guest once, sized to the stage after its first layout.
    LaunchedEffect(Unit) {
        // Suspends until the stage reports a size that passes fitsSurface. first() takes that size
        // and cancels the flow, so this happens only once.
        val reported = snapshotFlow { stageSize }.first(::fitsSurface)
        // runtimeState here is the value from the composition that launched the effect, while
        // desktop.phase is read live. If the gate fails or a session is not Idle, nothing starts,
        // and because the effect is keyed on Unit it does not retry. The user then starts the
        // session from the buttons.
        if (runtimeState == RuntimeState.READY && desktop.phase == GuestDesktopSession.Phase.Idle) {
            desktop.start(
                DesktopPresentation.guestSizeFor(reported.width, reported.height, desktopResolution),
            )
        }
    }

    // Hardware and deck keys go to the guest while this screen shows.
    DisposableEffect(keyboardState, desktop) {
        // Installs a key handler that forwards translated keys to desktop.sendKey. The result of
        // desktopKeyboardDisposable becomes this effect's dispose, and the effect reinstalls when
        // keyboardState or desktop changes.
        DesktopKeyboard.setHandler(DesktopKeyboard.createHandler(keyboardState) { key -> desktop.sendKey(key) })
        desktopKeyboardDisposable()
    }

    DisposableEffect(desktop, keyboardState) {
        // When the screen leaves the composition, it asks the keyboard state to evict its retained
        // IME, with preserveVisibleTerminalRead set to false.
        onDispose {
            keyboardState.evictRetainedImeForBackground(preserveVisibleTerminalRead = false)
        }
    }

    val guestSize = desktop.guestSize
    // Both routers are rebuilt when guestSize changes, so touch coordinates are mapped against the
    // current guest dimensions. The gesture router is also rebuilt when the touch slop changes.
    val gestures = remember(desktop, touchSlop, guestSize) {
        DesktopGestureRouter(desktop, touchSlop, guestSize)
    }
    val mouse = remember(desktop, guestSize) {
        DesktopMouseRouter(desktop, guestSize)
    }
    // Long-lived view listeners read the current router and mode through these.
    val currentMouse by rememberUpdatedState(mouse)
    val currentMode by rememberUpdatedState(pointerMode)
    val currentGestures by rememberUpdatedState(gestures)

    // Reassigned on every recomposition, so the callback captures the current focus manager and
    // onRequestHideKeyboard. A touch on the stage clears focus and asks for the soft keyboard to
    // hide.
    gestures.onTouchDown = {
        focusManager.clearFocus()
        onRequestHideKeyboard()
    }

    // Uploads new guest frames to the bridge once per display frame while the bridge is ready.
    LaunchedEffect(surfaceGeneration, bridgePhase) {
        // The loop only runs while the bridge is READY. Because the effect is keyed on
        // surfaceGeneration and bridgePhase, it restarts when the surface is recreated or the
        // phase changes.
        if (bridgePhase != DisplayBridgeSurfaceController.Phase.READY) return@LaunchedEffect
        // Waits one display frame before the first upload, then once per pass at the end of the
        // loop.
        withFrameNanos { }
        while (true) {
            // The sequence is read before the frame is fetched. On the snapshot path, a frame that
            // arrives in between therefore still compares as new on the next pass.
            val latestSeq = desktop.latestFrameSeq
            var advanced = false
            // Shared frames carry a row range (y0 to y1) and are uploaded as a partial update.
            // Otherwise the loop compares sequence numbers and uploads a whole snapshot.
            if (desktop.hasSharedFrames) {
                // Passes true while nothing has been uploaded to the current surface, since
                // uploadedSeq is negative then.
                val frame = desktop.takeSharedFrame(uploadedSeq < 0L)
                if (frame != null) {
                    // Only rows y0 to y1 of the shared frame go to the bridge. The controller is
                    // told the outcome through sharedFramePresented whether or not the upload
                    // succeeded.
                    val presented = bridge.uploadRows(frame.pixels, frame.width, frame.height, frame.y0, frame.y1, true)
                    desktop.sharedFramePresented(frame, presented)
                    if (presented) {
                        uploadedSeq = latestSeq
                        advanced = true
                    }
                }
            } else {
                // Example: with uploadedSeq 4 and latestSeq 5, advanced is true. If uploadFrame
                // then returns false, uploadedSeq stays 4, so the same frame is tried again on the
                // next display frame.
                advanced = latestSeq != uploadedSeq
                if (advanced) {
                    val snapshot = desktop.latestFrame()
                    // A null snapshot still records the sequence, so the loop does not fetch again
                    // every frame for a frame it cannot get.
                    if (snapshot == null) {
                        uploadedSeq = latestSeq
                    } else if (bridge.uploadFrame(uploadBuffer.put(snapshot.pixels), snapshot.width, snapshot.height)) {
                        uploadedSeq = latestSeq
                    }
                }
            }
            // Ticks the bridge after new content went out. In PATTERN mode it ticks on every pass,
            // whether or not a frame advanced.
            if (advanced || bridge.mode == DisplayBridgeSurfaceController.Mode.PATTERN) {
                bridge.tick()
            }
            // Syncs after the tick. If the bridge has left READY, the loop ends, and the phase
            // change restarts the effect.
            syncBridge()
            if (bridgePhase != DisplayBridgeSurfaceController.Phase.READY) return@LaunchedEffect
            withFrameNanos { }
        }
    }

    LaunchedEffect(status, pointerMode) {
        // On entering RUNNING in trackpad mode, or on switching to trackpad while running, it
        // sends the trackpad's stored point so the guest cursor starts where the trackpad believes
        // it is.
        if (status == DesktopPresentation.UiStatus.RUNNING && pointerMode == DesktopPointerMode.TRACKPAD) {
            val point = gestures.trackpad.point
            desktop.sendPointerMove(point.x, point.y)
        }
    }

    // Updated-state holders for the back and keyboard-toggle callbacks. The collector is keyed
    // only on desktop and lives long, so through these it calls the latest lambdas without
    // restarting.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnToggleKeyboard = rememberUpdatedState(onToggleKeyboard)
    LaunchedEffect(desktop) {
        // Collects the controller's dock requests for as long as this desktop is shown. The
        // collector gets the details state object so it can open or close the panel directly.
        desktop.dockRequests.collect(desktopActionCollector(desktop, currentOnBack, currentOnToggleKeyboard, detailsOpenState))
    }

    // Immersive while this screen is shown; the previous cutout mode is restored on exit.
    val view = LocalView.current
    DisposableEffect(view) {
        // The window is only reachable when the view's context is an Activity. Otherwise the
        // effect does nothing and disposes as a no-op.
        val activity = view.context as? Activity
        val window = activity?.window ?: return@DisposableEffect onDispose { }
        val insetsController = window?.let { WindowCompat.getInsetsController(it, view) }
        // The current cutout mode is saved before it is overridden below.
        val previousCutoutMode = window?.attributes?.layoutInDisplayCutoutMode
        // The system bars are hidden, and a swipe from the edge shows them only for a moment.
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        // The attributes are reassigned rather than only mutated, so the window applies the new
        // short-edges cutout mode.
        window.attributes = window.attributes?.also {
            it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // The restore helper receives the insets controller, the saved cutout mode and the window,
        // and its result is this effect's dispose.
        windowRestoreDisposable(insetsController, previousCutoutMode, window)
    }

    // The outer box holds the stage plus the back button or toolbar, which are drawn over the
    // stage in its top area.
    Box(modifier.fillMaxSize().background(TerminalTheme.screenBg)) {
        // Only the inner box reports its size, so the guest is sized to the stage area.
        Box(Modifier.fillMaxSize().onSizeChanged { stageSize = it }) {
            when (status) {
                // No runtime: the user is sent to setup or to the terminal.
                DesktopPresentation.UiStatus.RUNTIME_MISSING -> DesktopEmptyState(
                    "The Linux desktop is not set up yet",
                    "This desktop runs inside the existing Debian environment. Install or repair it from Diagnostics, then come back \u2014 the terminal keeps working in the meantime.",
                    "Review setup",
                    onOpenReadiness,
                    "Open Terminal",
                    onOpenTerminal,
                )

                DesktopPresentation.UiStatus.IDLE -> {
                    // IDLE while a start is still in flight shows the setup progress and the
                    // controller's current setup message instead of the Start button.
                    if (desktop.startInFlight) {
                        DesktopSetupState(desktop.setupStatus)
                    } else {
                        DesktopEmptyState(
                            "Linux desktop",
                            "Your Linux apps, full screen. Your terminal and running sessions stay as they are.",
                            "Start desktop",
                            ::startDesktop,
                            "Session details",
                            { detailsOpen = true },
                        )
                    }
                }

                DesktopPresentation.UiStatus.STOPPING -> DesktopStoppingState()

                // The start error, or a fallback text, is shown in the error color because
                // noteIsError is true.
                DesktopPresentation.UiStatus.FAILED -> DesktopEmptyState(
                    "The desktop could not start",
                    desktop.startError ?: "The reason was not reported.",
                    "Try again",
                    ::startDesktop,
                    "Review setup",
                    onOpenReadiness,
                    true,
                )

                DesktopPresentation.UiStatus.ENDED -> {
                    // The shown reason is chosen in order: the exit reason, then the last
                    // non-blank log line, then a generic message. Example: exit code 137 with
                    // processPeak 40 appends "up to 40 child processes" to the exit reason. Exit
                    // code 137 with a peak of 0 keeps the exit reason as it is.
                    val reason = (desktop.phase as? GuestDesktopSession.Phase.Exited)?.reason?.let { exitReason ->
                        val exitCode = (desktop.phase as GuestDesktopSession.Phase.Exited).exitCode
                        // 137 is a SIGKILL exit (128 + 9).
                        if (exitCode == 137 && desktop.processPeak > 0) {
                            "$exitReason The app had up to ${desktop.processPeak} child processes; Android's limit is 32, shared by all apps."
                        } else {
                            exitReason
                        }
                    } ?: desktop.logTail.lastOrNull { it.isNotBlank() }
                        ?: "The guest session stopped on its own. Starting again is safe; your other sessions were not touched."
                    // A 137 exit adds a third button that opens the developer options.
                    val killed = (desktop.phase as? GuestDesktopSession.Phase.Exited)?.exitCode == 137
                    DesktopEmptyState(
                        "The desktop session ended",
                        reason,
                        "Start again",
                        ::startDesktop,
                        "Session details",
                        { detailsOpen = true },
                        true,
                        if (killed) "Allow background processes" else null,
                        { openDeveloperOptions(context) },
                    )
                }

                // STARTING and RUNNING share this branch, so the TextureView and its surface
                // survive the change from starting to running.
                DesktopPresentation.UiStatus.STARTING,
                DesktopPresentation.UiStatus.RUNNING,
                -> BoxWithConstraints(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .padding(bottom = with(density) { keyboardInsetPx.toDp() }),
                ) {
                    // The factory runs once for each created view, so its listeners reach Compose
                    // state only through the remembered refs and updated states.
                    AndroidView(
                        factory = { viewContext ->
                            TextureView(viewContext).apply {
                                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                                        // The order matters here. The Surface is stored before
                                        // onSurfaceReady so the bridge factory can find it.
                                        // uploadedSeq is reset so the new surface receives a fresh
                                        // first frame. The generation is bumped so the frame loop
                                        // restarts for this surface.
                                        surfaceRef.surface = Surface(texture)
                                        uploadedSeq = -1L
                                        bridge.onSurfaceReady(width, height)
                                        surfaceGeneration++
                                        syncBridge()
                                    }

                                    // Size changes are not forwarded, so the bridge keeps the size
                                    // it received in onSurfaceReady.
                                    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

                                    // The bridge is told first and the Surface released
                                    // afterwards, so the native side stops using the Surface
                                    // before it goes away. Returning true lets the TextureView
                                    // release the SurfaceTexture itself.
                                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                                        bridge.onSurfaceDestroyed()
                                        surfaceRef.surface?.release()
                                        surfaceRef.surface = null
                                        syncBridge()
                                        return true
                                    }

                                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
                                }
                                // Mouse-sourced events go to the mouse router, whose result
                                // decides consumption. All other touches go to the gesture router
                                // and are consumed, so the view keeps receiving the rest of each
                                // gesture.
                                setOnTouchListener { view, event ->
                                    if (DesktopMouseRouter.isMouse(event)) {
                                        currentMouse.onEvent(event, view.width, view.height, desktop.inputConnected)
                                    } else {
                                        currentGestures.onTouch(event, currentMode, view.width, view.height, desktop.inputConnected)
                                        true
                                    }
                                }
                                // Generic motion events, such as hover and wheel events, are
                                // handled only when they come from a mouse, and then only if the
                                // mouse router consumes them.
                                setOnGenericMotionListener { view, event ->
                                    DesktopMouseRouter.isMouse(event) &&
                                        currentMouse.onEvent(event, view.width, view.height, desktop.inputConnected)
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The trackpad hint shows only while running in trackpad mode, with the soft
                    // keyboard hidden and the hint not yet dismissed.
                    if (status == DesktopPresentation.UiStatus.RUNNING &&
                        pointerMode == DesktopPointerMode.TRACKPAD &&
                        !keyboardVisible &&
                        !hintDismissed
                    ) {
                        MidnightNote(
                            "Drag to move the pointer. Tap to click.",
                            Modifier
                                .align(Alignment.TopCenter)
                                .statusBarsPadding()
                                .padding(8.dp)
                                .clickable {
                                    // The dismissal is written with apply, which stores it in the
                                    // background, and it holds across launches through the
                                    // preference read above.
                                    hintDismissed = true
                                    prefs.edit().putBoolean(HINT_DISMISSED_KEY, true).apply()
                                },
                            Color.White,
                        )
                    }
                    // Copied to a local so the null check allows a smart cast of the delegated
                    // state.
                    val surfaceError = bridgeError
                    if (surfaceError != null) {
                        MidnightNote(
                            text = "surface: $surfaceError",
                            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                            color = HomeTokens.danger,
                        )
                    }
                    // The warning appears while running when the live process count is above the
                    // OK level and the user has not dismissed it in this run.
                    if (status == DesktopPresentation.UiStatus.RUNNING &&
                        !limitWarningDismissed &&
                        ProcessBudget.level(desktop.processCount) != ProcessBudget.Level.OK
                    ) {
                        ProcessLimitNote(
                            count = desktop.processCount,
                            onFix = { openDeveloperOptions(context) },
                            onDismiss = { limitWarningDismissed = true },
                            modifier = Modifier.align(Alignment.TopCenter).padding(start = 8.dp, top = 8.dp, end = 8.dp),
                        )
                    }
                }
            }

            // The drawer overlays the stage. Launching an app also closes it.
            if (drawerOpen) {
                DesktopAppDrawer(
                    apps,
                    desktop.rootfs,
                    {
                        desktop.launchApp(it)
                        drawerOpen = false
                    },
                    { drawerOpen = false },
                )
            }

            // A launch error sits at the bottom left until the user taps it, which clears it in
            // the controller.
            desktop.launchError?.let { launchError ->
                MidnightNote(
                    launchError,
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .clickable { desktop.dismissLaunchError() },
                    HomeTokens.danger,
                )
            }

            // The overlay is composed in every status, and its visibility is animated by the
            // visible flag rather than by adding or removing it.
            DesktopDetailsOverlay(
                detailsOpen,
                Modifier.align(Alignment.BottomCenter),
                desktop,
                runtimeState == RuntimeState.READY,
                bridgePhase,
                bridgeMode,
                pointerMode,
                onPointerModeChange,
                { detailsOpen = false },
                onOpenReadiness,
                onOpenTerminal,
            )
        }

        // When RUNNING, neither control is drawn here. Otherwise a plain back button shows when
        // nothing is starting or stopping, and the toolbar shows during a start in flight,
        // STARTING or STOPPING.
        if (status != DesktopPresentation.UiStatus.RUNNING) {
            if (!desktop.startInFlight &&
                status != DesktopPresentation.UiStatus.STARTING &&
                status != DesktopPresentation.UiStatus.STOPPING
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
                    content = ComposableSingletonsLinuxGuiDesktopScreen.backIcon,
                )
            } else {
                Box(Modifier.align(Alignment.TopCenter).statusBarsPadding()) {
                    DesktopToolbar(
                        status,
                        sessionLive,
                        desktop.windows,
                        drawerOpen,
                        detailsOpen,
                        onBack,
                        {
                            // The drawer and the details panel are exclusive: opening one closes
                            // the other.
                            drawerOpen = !drawerOpen
                            if (drawerOpen) detailsOpen = false
                        },
                        { desktop.activateWindow(it) },
                        { desktop.closeWindow(it) },
                        onOpenTerminal,
                        {
                            // Same exclusivity rule as the drawer toggle, applied from the details
                            // side.
                            detailsOpen = !detailsOpen
                            if (detailsOpen) drawerOpen = false
                        },
                        { desktop.stop() },
                        desktop.agentActivity,
                        { desktop.setAgentControl(false) },
                    )
                }
            }
        }
    }
}

/**
 * Centered brand mark, title, note and two or three full-width buttons, used for every non-live
 * status except setup and stopping.
 */
@Composable
private fun DesktopEmptyState(
    title: String,
    note: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String,
    onSecondary: () -> Unit,
    noteIsError: Boolean = false,
    tertiaryLabel: String? = null,
    onTertiary: () -> Unit = {},
) {
    // The outer column scrolls, so the buttons stay reachable on short or landscape screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Caps the content width on wide screens while staying centered.
        Column(
            modifier = Modifier.widthIn(max = 520.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_brand_mark),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                title,
                color = HomeTokens.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = TerminalTheme.mono,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                note,
                color = if (noteIsError) HomeTokens.danger else HomeTokens.textDim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            MidnightFilledButton(primaryLabel, onPrimary, Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            MidnightQuietButton(secondaryLabel, onSecondary, Modifier.fillMaxWidth())
            // The third button appears only when a label is given. Its default action does
            // nothing.
            if (tertiaryLabel != null) {
                Spacer(Modifier.height(10.dp))
                MidnightQuietButton(tertiaryLabel, onTertiary, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Setup progress with a spinning brand mark. A null message falls back to a generic preparing
 * line.
 */
@Composable
private fun DesktopSetupState(message: String?) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SpinningBrandMark(size = 64.dp)
        Spacer(Modifier.height(12.dp))
        Text(
            "Getting the Linux desktop ready…",
            color = HomeTokens.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = TerminalTheme.mono,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            message ?: "Preparing the guest files.",
            color = HomeTokens.textDim,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "The first start on a device installs what the desktop needs; later starts skip this.",
            color = HomeTokens.textDim,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Static stopping panel with a small progress ring, shown while a stop is in flight.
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
 * Compact rounded pill with a small progress ring and a "Starting the desktop" label.
 */
@Composable
private fun StartingChip(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(HomeTokens.surfaceBanner)
            .border(1.dp, HomeTokens.hairline, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
 * Wraps the details panel in an enter and exit animation driven by visible.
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

/**
 * Bottom sheet that fills 58 percent of the available height and scrolls its session facts, the
 * pointer chooser, the guest log and the navigation buttons.
 */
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
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.58f),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = HomeTokens.surfaceBanner,
        tonalElevation = 0.dp,
    ) {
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
                Spacer(Modifier.weight(1f))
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
            // Shows the live count and the peak against a fixed 32. The row turns to FAIL only
            // when the peak, not the current count, reaches the OVER level.
            MidnightFactRow(
                "Child processes",
                "${desktop.processCount} (peak ${desktop.processPeak}) of 32",
                null,
                if (ProcessBudget.level(desktop.processPeak) == ProcessBudget.Level.OVER) FactState.FAIL else FactState.NEUTRAL,
            )
            val gpuStatus = desktop.gpuStatus
            MidnightFactRow("Graphics", gpuStatus.summary(), null, if (gpuStatus is GpuStatus.Accelerated) FactState.OK else FactState.NEUTRAL)
            MidnightFactRow("Compositor", "CPU (Weston, pixman)")
            MidnightFactRow("Frames received", desktop.framesReceived.toString())
            MidnightFactRow("Last frame", desktop.lastFrameLine ?: "\u2014")
            // Maps the bridge phase, and for READY the mode, to a readable surface state.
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
                mode = pointerMode,
                onChange = onPointerModeChange,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )

            // The log section appears only when the tail has lines. Blank lines are drawn as a
            // single space so they still take up a row.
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

// Part of the Linux GUI desktop screen: a pointer-mode chooser that shows
// one selectable tile per pointer mode, plus the description of the mode in use.
@Composable
fun PointerModeChooser(
    mode: DesktopPointerMode,
    onChange: (DesktopPointerMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "Pointer",
            color = HomeTokens.textPrimary,
            fontSize = 13.sp,
            fontFamily = TerminalTheme.mono,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (entry in DesktopPointerMode.entries) {
                val selected = entry == mode
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) HomeTokens.accentDeep else HomeTokens.surfaceApp)
                        .border(
                            1.dp,
                            if (selected) HomeTokens.accentDeep else HomeTokens.hairline,
                            RoundedCornerShape(10.dp),
                        )
                        .clickable(
                            role = Role.RadioButton,
                            onClickLabel = entry.label,
                            onClick = { onChange(entry) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = entry.label,
                        color = if (selected) HomeTokens.onAccentDeep else HomeTokens.textDim,
                        fontSize = 13.sp,
                        fontFamily = TerminalTheme.mono,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = mode.description,
            color = HomeTokens.textDim,
            fontSize = 12.sp,
        )
    }
}

/**
 * A small rounded card for the desktop view that tells the user how the
 * active input mode maps touches to mouse input.
 *
 * Touch mode describes tap / hold / drag / two-finger scroll; trackpad mode
 * describes its cursor-move / tap-click / hold-right-click model.
 *
 * The close button on the right calls [onDismiss].
 */
@Composable
private fun PointerHint(
    mode: DesktopPointerMode,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val text = when (mode) {
        DesktopPointerMode.TOUCH ->
            "Touch \u00b7 tap to click, hold for right click, drag to drag, two fingers to scroll"
        DesktopPointerMode.TRACKPAD ->
            "Trackpad \u00b7 drag to move, tap to click, hold for right click"
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(HomeTokens.surfaceBanner.copy(alpha = 0.86f))
            .border(1.dp, HomeTokens.hairline, RoundedCornerShape(14.dp))
            .padding(start = 12.dp, end = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = text,
                modifier = Modifier.weight(1f, fill = false),
                color = HomeTokens.textDim,
                fontSize = 11.sp,
                fontFamily = TerminalTheme.mono,
            )
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(
                        onClickLabel = "Hide this hint",
                        role = Role.Button,
                        onClick = { onDismiss() },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "Hide hint",
                    modifier = Modifier.size(16.dp),
                    tint = HomeTokens.textDim,
                )
            }
        }
    }
}

/**
 * Opens the developer options screen, falling back to the main settings
 * screen when the first one can't be started.
 */
private fun openDeveloperOptions(context: Context) {
    for (intent in listOf(
        Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"),
        Intent("android.settings.SETTINGS"),
    )) {
        val result = runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        if (result.isSuccess) break
    }
}
