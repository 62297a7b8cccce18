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
    val prefs = remember { context.getSharedPreferences(HINT_PREFS, Context.MODE_PRIVATE) }
    val touchSlop = remember(context) { ViewConfiguration.get(context).scaledTouchSlop.toFloat() }
    var hintDismissed by remember {
        // A failed preference read falls back to showing the hint.
        mutableStateOf(runCatching { prefs.getBoolean(HINT_DISMISSED_KEY, false) }.getOrDefault(false))
    }
    // Reset whenever the desktop is no longer running.
    var limitWarningDismissed by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }
    var drawerOpen by remember { mutableStateOf(false) }
    // Reloaded each time the drawer opens, off the main thread. The list is null until the first
    // load completes; when reopened, the previous list shows until the new one arrives.
    val apps by produceState<List<DesktopApp>?>(null, drawerOpen) {
        if (drawerOpen) {
            value = withContext(Dispatchers.IO) { desktop.apps() }
        }
    }

    var stageSize by remember { mutableStateOf(IntSize.Zero) }

    fun startDesktop() {
        desktop.start(
            DesktopPresentation.guestSizeFor(stageSize.width, stageSize.height, desktopResolution),
        )
    }

    // Holds the live Surface so the bridge factory reads whatever surface is current.
    val surfaceRef = remember { DesktopSurfaceRef() }
    // Keys the frame loop so it restarts when the surface is recreated.
    var surfaceGeneration by remember { mutableIntStateOf(0) }
    val bridge = remember {
        DisplayBridgeSurfaceController { width, height ->
            surfaceRef.surface?.let { surface ->
                NativeDisplayBridge.create(surface, width, height)
            }
        }
    }
    var bridgePhase by remember { mutableStateOf(bridge.phase) }
    var bridgeMode by remember { mutableStateOf(bridge.mode) }
    var bridgeError by remember { mutableStateOf<String?>(null) }

    // bridgePhase keys the frame loop, so a bridge phase change takes effect only after this copy.
    fun syncBridge() {
        bridgePhase = bridge.phase
        bridgeMode = bridge.mode
        bridgeError = bridge.error
    }

    // -1 means nothing has been uploaded to the current surface yet.
    var uploadedSeq by remember { mutableLongStateOf(-1L) }
    val uploadBuffer = remember { FrameUploadBuffer() }

    // What the whole stage shows, derived from the runtime gate and the controller's state.
    val status = DesktopPresentation.uiStatus(
        runtimeState == RuntimeState.READY,
        desktop.phase,
        desktop.startError,
        desktop.stopInFlight,
    )

    LaunchedEffect(status) {
        if (status != DesktopPresentation.UiStatus.RUNNING) limitWarningDismissed = false
    }

    val sessionLive = status == DesktopPresentation.UiStatus.STARTING ||
        status == DesktopPresentation.UiStatus.RUNNING

    // Starts the guest once, sized to the stage after its first layout.
    LaunchedEffect(Unit) {
        // Waits for the first non-zero layout so the guest is never started at size 0x0. It starts
        // only if the runtime is ready and the session is still Idle, so an already running or
        // starting session is left alone.
        val reported = snapshotFlow { stageSize }.first { it.width > 0 && it.height > 0 }
        if (runtimeState == RuntimeState.READY && desktop.phase == GuestDesktopSession.Phase.Idle) {
            desktop.start(
                DesktopPresentation.guestSizeFor(reported.width, reported.height, desktopResolution),
            )
        }
    }

    // Runs when the screen leaves composition or the desktop or keyboard state changes.
    DisposableEffect(desktop, keyboardState) {
        onDispose {
            keyboardState.evictRetainedImeForBackground(preserveVisibleTerminalRead = false)
        }
    }

    val guestSize = desktop.guestSize
    // Rebuilt when the guest size changes so touch and mouse coordinates map onto the current
    // guest size.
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

    // Reassigned on every composition so a freshly built router also gets the callback, and the
    // callback uses the current focus manager and hide request.
    gestures.onTouchDown = {
        focusManager.clearFocus()
        onRequestHideKeyboard()
    }

    // Uploads new guest frames to the bridge once per display frame while the bridge is ready.
    LaunchedEffect(surfaceGeneration, bridgePhase) {
        if (bridgePhase != DisplayBridgeSurfaceController.Phase.READY) return@LaunchedEffect
        // Waits one display frame before the first upload. Each pass ends on the next frame, so
        // there is at most one upload per frame.
        withFrameNanos { }
        while (true) {
            // Read before taking the frame. If a newer frame arrives mid-upload, uploadedSeq
            // records the older number and the next pass uploads again instead of skipping it.
            val latestSeq = desktop.latestFrameSeq
            var advanced = false
            if (desktop.hasSharedFrames) {
                // True only until a frame lands on this surface; uploadedSeq is reset to -1
                // whenever a new surface texture becomes available.
                val frame = desktop.takeSharedFrame(uploadedSeq < 0L)
                if (frame != null) {
                    val presented = bridge.uploadRows(frame.pixels, frame.width, frame.height, frame.y0, frame.y1, true)
                    desktop.sharedFramePresented(frame, presented)
                    // A frame the bridge did not present leaves uploadedSeq unchanged, so it is
                    // taken again on the next display frame.
                    if (presented) {
                        uploadedSeq = latestSeq
                        advanced = true
                    }
                }
            } else {
                advanced = latestSeq != uploadedSeq
                if (advanced) {
                    val snapshot = desktop.latestFrame()
                    // With no snapshot to show, the sequence is still marked as seen so the loop
                    // does not re-check it every frame.
                    if (snapshot == null) {
                        uploadedSeq = latestSeq
                    } else if (bridge.uploadFrame(uploadBuffer.put(snapshot.pixels), snapshot.width, snapshot.height)) {
                        uploadedSeq = latestSeq
                    }
                }
            }
            // PATTERN mode ticks on every display frame even without new guest pixels; other modes
            // tick only after new content.
            if (advanced || bridge.mode == DisplayBridgeSurfaceController.Mode.PATTERN) {
                bridge.tick()
            }
            syncBridge()
            // The loop ends once the bridge leaves READY. bridgePhase keys this effect, so a
            // return to READY starts a fresh loop.
            if (bridgePhase != DisplayBridgeSurfaceController.Phase.READY) return@LaunchedEffect
            withFrameNanos { }
        }
    }

    // When the desktop reaches RUNNING, or the mode switches to trackpad, the guest pointer is
    // moved to the trackpad's current point so the two agree.
    LaunchedEffect(status, pointerMode) {
        if (status == DesktopPresentation.UiStatus.RUNNING && pointerMode == DesktopPointerMode.TRACKPAD) {
            val point = gestures.trackpad.point
            desktop.sendPointerMove(point.x, point.y)
        }
    }

    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnToggleKeyboard by rememberUpdatedState(onToggleKeyboard)
    // Keyed only on desktop; the callbacks are read through updated state so new lambdas do not
    // restart collection. Unrecognised requests are ignored.
    LaunchedEffect(desktop) {
        desktop.dockRequests.collect { request ->
            when (request) {
                "back" -> currentOnBack()
                "keyboard" -> currentOnToggleKeyboard()
                "details" -> detailsOpen = true
            }
        }
    }

    // Immersive while this screen is shown; the previous cutout mode is restored on exit.
    val view = LocalView.current
    DisposableEffect(view) {
        val activity = view.context as? Activity
        val window = activity?.window
        val insetsController = window?.let { WindowCompat.getInsetsController(it, view) }
        // Stays null without an Activity window; restoration is then skipped.
        val previousCutoutMode = window?.attributes?.layoutInDisplayCutoutMode
        // With bars hidden, a swipe brings them back only temporarily.
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        if (window != null) {
            // The attributes are reassigned, not just mutated, so the window applies the new
            // cutout mode.
            window.attributes = window.attributes?.also {
                it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        onDispose {
            insetsController?.show(WindowInsetsCompat.Type.systemBars())
            if (window != null && previousCutoutMode != null) {
                window.attributes = window.attributes?.also {
                    it.layoutInDisplayCutoutMode = previousCutoutMode
                }
            }
        }
    }

    Box(modifier.fillMaxSize().background(TerminalTheme.screenBg)) {
        Box(Modifier.fillMaxSize().onSizeChanged { stageSize = it }) {
            when (status) {
                DesktopPresentation.UiStatus.RUNTIME_MISSING -> DesktopEmptyState(
                    "The Linux desktop is not set up yet",
                    "This desktop runs inside the existing Debian environment. Install or repair it from Diagnostics, then come back \u2014 the terminal keeps working in the meantime.",
                    "Review setup",
                    onOpenReadiness,
                    "Open Terminal",
                    onOpenTerminal,
                )

                DesktopPresentation.UiStatus.IDLE -> {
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
                    // Reason order: the exit reason, then the last non-blank log line, then a
                    // generic message.
                    val reason = (desktop.phase as? GuestDesktopSession.Phase.Exited)?.reason?.let { exitReason ->
                        val exitCode = (desktop.phase as GuestDesktopSession.Phase.Exited).exitCode
                        // 137 is a SIGKILL exit (128 + 9).
                        if (exitCode == 137 && desktop.processPeak > 0) {
                            "$exitReason The app had up to ${desktop.processPeak} child processes; Android's limit is 32, shared by all apps."
                        } else {
                            exitReason
                        }
                    } ?: desktop.logTail.lastOrNull()?.takeUnless { it.isBlank() }
                        ?: "The guest session stopped on its own. Starting again is safe; your other sessions were not touched."
                    // Exit code 137 adds a second action that opens developer options.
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

                DesktopPresentation.UiStatus.STARTING,
                DesktopPresentation.UiStatus.RUNNING,
                -> BoxWithConstraints(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .padding(bottom = with(density) { keyboardInsetPx.toDp() }),
                ) {
                    AndroidView(
                        factory = { viewContext ->
                            TextureView(viewContext).apply {
                                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                                        // Set before attach because the bridge factory reads
                                        // surfaceRef. While it is null the factory yields no
                                        // bridge.
                                        surfaceRef.surface = Surface(texture)
                                        // -1 forces the new surface to receive a full frame even
                                        // if the guest has not produced a new sequence.
                                        uploadedSeq = -1L
                                        bridge.attach(width, height)
                                        // Restarts the frame loop even when bridgePhase stays
                                        // READY across the surface swap.
                                        surfaceGeneration++
                                        syncBridge()
                                    }

                                    // Resizes are not passed to the bridge; it keeps the size
                                    // given at attach.
                                    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

                                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                                        // The bridge detaches before the Surface is released, so
                                        // it never holds a released surface.
                                        bridge.detach()
                                        surfaceRef.surface?.release()
                                        surfaceRef.surface = null
                                        syncBridge()
                                        // Returning true lets the TextureView release the
                                        // SurfaceTexture itself.
                                        return true
                                    }

                                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
                                }
                                setOnTouchListener { _, event -> currentGestures.onTouchEvent(event, currentMode) }
                                setOnGenericMotionListener { _, event -> currentMouse.onGenericMotionEvent(event) }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The hint shows only while running in trackpad mode with the keyboard hidden.
                    // Once tapped, it stays dismissed across launches.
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
                                    hintDismissed = true
                                    prefs.edit().putBoolean(HINT_DISMISSED_KEY, true).apply()
                                },
                            Color.White,
                        )
                    }
                }
            }

            if (drawerOpen) {
                DesktopAppDrawer(
                    apps,
                    desktop.rootfs,
                    {
                        desktop.launchApp(it)
                        // The drawer closes as soon as the launch is requested; launch failures
                        // appear through launchError.
                        drawerOpen = false
                    },
                    { drawerOpen = false },
                )
            }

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

        // While RUNNING nothing is drawn here; back, keyboard and details arrive through
        // dockRequests.
        if (status != DesktopPresentation.UiStatus.RUNNING) {
            // During start or stop the plain back button gives way to the toolbar, which still
            // carries onBack.
            if (!desktop.startInFlight &&
                status != DesktopPresentation.UiStatus.STARTING &&
                status != DesktopPresentation.UiStatus.STOPPING
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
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
                            // The drawer and details panel are mutually exclusive; opening one
                            // closes the other.
                            drawerOpen = !drawerOpen
                            if (drawerOpen) detailsOpen = false
                        },
                        { desktop.activateWindow(it) },
                        { desktop.closeWindow(it) },
                        onOpenTerminal,
                        {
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
