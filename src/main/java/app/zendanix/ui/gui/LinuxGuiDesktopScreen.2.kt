package app.zendanix.ui.gui

import android.preference.PreferenceManager
import android.view.PointerIcon
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.zendanix.displaybridge.DisplayBridgeSurfaceController
import app.zendanix.gui.DesktopKeyboard
import app.zendanix.gui.DesktopPresentation
import app.zendanix.gui.DesktopResolution
import app.zendanix.gui.ProcessBudget
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.MidnightNote
import kotlin.ranges.coerceAtLeast

@Composable
fun LinuxGuiDesktopScreen(session: Session) {
    val appContext = LocalContext.current.applicationContext
    val thisApp = appContext as ZendaNixApplication
    val linuxGui = thisApp.linuxGui
    val keyboard = LocalKeyboardState.current
    val density = LocalDensity.current
    val preferences = remember(appContext) { PreferenceManager.getDefaultSharedPreferences(appContext) }
    val client = remember(appContext) { ZendaNixVncClient() }
    val controller = rememberDesktopSessionController(
        sessionName = session.name,
        linuxGui = linuxGui,
        vncClient = client,
    )
    val displayInput = remember { DisplayBridgeSurfaceController() }
    // The pointer hint's dismissal is persisted under "pointer_hint_dismissed" and read once, when
    // this screen first composes.
    var pointerHintDismissed by remember { mutableStateOf(preferences.getBoolean("pointer_hint_dismissed", false)) }
    // Unlike the pointer hint, this dismissal is held only in memory and resets when the screen is
    // composed again.
    var processNoteDismissed by remember { mutableStateOf(false) }
    var loadingFrame by remember { mutableStateOf(true) }
    var backLatched by remember { mutableStateOf(false) }
    var hostSize by remember { mutableStateOf(IntSize.Zero) }

    // Picks a guest size that fits the host area, falling back to the default before layout.
    fun startDesktop(resolution: DesktopResolution) {
        // Before the first layout pass hostSize is still IntSize.Zero, so a start requested then
        // uses DEFAULT_GUEST rather than a size derived from a zero-sized host.
        val size = if (hostSize.width > 0 && hostSize.height > 0) {
            DesktopPresentation.guestSizeFor(
                hostSize.width,
                hostSize.height,
                resolution,
            )
        } else {
            DesktopPresentation.DEFAULT_GUEST
        }
        controller.start(size)
    }

    var frameCount by remember { mutableIntStateOf(0) }
    var bridgePhase by remember { mutableStateOf(displayInput.phase) }
    var bridgeMode by remember { mutableStateOf(displayInput.mode) }
    var displayError by remember { mutableStateOf<String?>(null) }

    fun syncBridge() {
        bridgePhase = displayInput.phase
        bridgeMode = displayInput.mode
        displayError = displayInput.lastError
    }

    DisposableEffect(keyboard, controller) {
        val handler = DesktopKeyboard.createHandler(keyboard) { key ->
            controller.sendKey(key)
        }
        DesktopKeyboard.setHandler(handler)
        onDispose { }
    }
    val imeWins = ZendaNixFeatureFlags.EXPERIMENTAL_DISPLAY_BRIDGE_VNC_IME
    DesktopHardwareKeyboardEffect(controller = controller, imeWins = imeWins)
    val gestureRouter = remember { DesktopGestureRouter() }
    // Each delivered frame bumps frameCount, and the first one clears loadingFrame, which
    // DesktopStartingPanel receives while the status is STARTING.
    DisposableEffect(controller) {
        platformLinuxGuiDesktopBridge(linuxGui).setFrameCallback {
            frameCount = frameCount + 1
            loadingFrame = false
        }
        // Leaving the screen, or a new controller, detaches the frame callback and stops a running
        // session, so the desktop does not outlive this screen.
        onDispose {
            platformLinuxGuiDesktopBridge(linuxGui).clearFrameCallback()
            if (controller.isRunning) controller.stop()
        }
    }
    var showAudioNoteState by remember { mutableStateOf(false) }
    var pointerMode by remember { mutableStateOf(DesktopMouseRouter.readPersisted(prefs = preferences)) }
    // The router is remembered without a key, so it keeps the mode read from preferences at first
    // composition.
    val mouseRouter = remember { DesktopMouseRouter(mode = pointerMode) }
    val guestSize = controller.guestSize

        Box(
            modifier = Modifier.fillMaxSize().onSizeChanged { hostSize = it },
            contentAlignment = Alignment.Center,
        ) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val fit = DesktopPresentation.fit(
                    hostWidthPx = constraints.maxWidth,
                    hostHeightPx = constraints.maxHeight,
                    guestWidthPx = guestSize.width,
                    guestHeightPx = guestSize.height,
                )
                // The SurfaceView exists only while the fitted size is positive in both
                // dimensions, for example once the guest size and host constraints are non-zero.
                if (fit.widthPx > 0 && fit.heightPx > 0) {
                    val widthDp = with(density) { fit.widthPx.toDp() }
                    val heightDp = with(density) { fit.heightPx.toDp() }
                    AndroidView(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(widthDp, heightDp),
                        factory = remember(controller, displayInput, gestureRouter, mouseRouter) {
                            { ctx ->
                                SurfaceView(ctx).apply {
                                    // The guest desktop draws its own cursor.
                                    pointerIcon = PointerIcon.getSystemIcon(ctx, PointerIcon.TYPE_NULL)
                                    // Non-mouse generic motion returns false so the system keeps
                                    // handling it. Mouse events get the surface size clamped to at
                                    // least 1, so a surface that is not sized yet never reports a
                                    // zero dimension.
                                    setOnGenericMotionListener { _, event ->
                                        if (!DesktopMouseRouter.isMouse(event)) {
                                            false
                                        } else {
                                            val frame = holder.surfaceFrame
                                            mouseRouter.onEvent(
                                                event,
                                                frame.width().coerceAtLeast(1),
                                                frame.height().coerceAtLeast(1),
                                                controller.inputConnected &&
                                                    displayInput.phase == DisplayBridgeSurfaceController.Phase.READY,
                                            )
                                        }
                                    }
                                    // pointerMode is read when each event arrives, not when the
                                    // factory runs, so a mode change from the chrome applies
                                    // without recreating the view.
                                    setOnTouchListener { view, event ->
                                        val frame = holder.surfaceFrame
                                        val isMouse = DesktopMouseRouter.isMouse(event)
                                        if (isMouse) {
                                            gestureRouter.onTouchDown()
                                            return@setOnTouchListener mouseRouter.onEvent(
                                                event,
                                                frame.width().coerceAtLeast(1),
                                                frame.height().coerceAtLeast(1),
                                                controller.inputConnected &&
                                                    displayInput.phase == DisplayBridgeSurfaceController.Phase.READY,
                                            )
                                        }
                                        gestureRouter.onTouch(
                                            event = event,
                                            mode = pointerMode,
                                            viewWidth = frame.width().coerceAtLeast(1),
                                            viewHeight = frame.height().coerceAtLeast(1),
                                            canInject = controller.inputConnected &&
                                                displayInput.phase == DisplayBridgeSurfaceController.Phase.READY,
                                        )
                                        // Every non-mouse touch is consumed, so performClick is
                                        // called to keep click handling and accessibility events
                                        // working.
                                        view.performClick()
                                        true
                                    }
                                    holder.addCallback(
                                        object : SurfaceHolder.Callback {
                                            override fun surfaceCreated(holder: SurfaceHolder) {
                                                // The bridge's phase, mode and last error are copied
                                                // into Compose state only on these surface
                                                // callbacks. Between callbacks the UI shows the last
                                                // copied values.
                                                syncBridge()
                                            }
                                            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                                                syncBridge()
                                            }
                                            override fun surfaceDestroyed(holder: SurfaceHolder) {
                                                syncBridge()
                                            }
                                        }
                                    )
                                }
                            }
                        },
                    )
                }
                if (controller.status == DesktopPresentation.UiStatus.STARTING) {
                    StartingChip(modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
                }
                // The value is copied to a local so the null check allows a smart cast.
                val surface = displayError
                if (surface != null) {
                    MidnightNote(
                        text = "surface: $surface",
                        modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                        color = HomeTokens.danger,
                    )
                }
                // The process note appears only while running, when ProcessBudget reports a level
                // other than OK, until it is dismissed.
                if (controller.status == DesktopPresentation.UiStatus.RUNNING &&
                    !processNoteDismissed &&
                    ProcessBudget.level(controller.processCount) != ProcessBudget.Level.OK
                ) {
                    ProcessLimitNote(
                        processCount = controller.processCount,
                        onOpenDeveloperOptions = { openDeveloperOptions(appContext) },
                        onDismiss = { processNoteDismissed = true },
                        modifier = Modifier.align(Alignment.TopCenter).padding(start = 8.dp, top = 8.dp, end = 8.dp),
                    )
                }
                // The pointer hint is hidden while the audio note state is set. Its dismissal is
                // stored in both memory and preferences.
                if (controller.status == DesktopPresentation.UiStatus.RUNNING && !showAudioNoteState && !pointerHintDismissed) {
                    PointerHint(
                        mode = pointerMode,
                        onDismiss = {
                            pointerHintDismissed = true
                            runCatching {
                                // A preferences failure is swallowed. The in-memory flag is
                                // already set, so the hint still hides for this composition.
                                preferences.edit().putBoolean("pointer_hint_dismissed", true).apply()
                            }
                        },
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                    )
                }
            }
            when (controller.status) {
                DesktopPresentation.UiStatus.RUNNING -> {
                    LinuxGuiDesktopChrome(
                        pointerMode = pointerMode,
                        onPointerModeChange = { pointerMode = it },
                        enabled = controller.inputConnected && displayInput.phase == DisplayBridgeSurfaceController.Phase.READY,
                        visible = keyboard.visible,
                        imeWins = imeWins,
                        onShowKeyboard = { keyboard.show() },
                        onStop = { controller.stop() },
                        onArrowKey = { keyCode -> controller.sendKey(KeyPress.chord(keyCode)) },
                        backLatched = backLatched,
                        onToggleBack = { latched -> backLatched = latched; controller.setBack(latched) },
                        hotbarReady = controller.inputConnected && displayInput.phase == DisplayBridgeSurfaceController.Phase.READY,
                        onHotbarKey = { k -> controller.sendKey(k) },
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
                DesktopPresentation.UiStatus.STARTING -> {
                    DesktopStartingPanel(
                        loadingFrame = loadingFrame,
                        onCancel = { controller.stop() },
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                // A failed start returns to the start panel, with controller.error passed in for
                // display.
                DesktopPresentation.UiStatus.IDLE,
                DesktopPresentation.UiStatus.FAILED -> {
                    DesktopStartPanel(
                        session = session,
                        capability = controller.capability,
                        error = controller.error,
                        onStart = { resolution -> startDesktop(resolution) },
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
        }
}
