/*
 * Builds a Compose screen that draws through a native surface bridge and, on request, listens on a
 * socket file for frames sent by a guest process. SurfaceView holder callbacks put the live
 * Surface into a shared SurfaceRef and move DisplayBridgeSurfaceController through ready, resize
 * and destroy. A frame-clock loop then ticks the controller while its phase is READY and copies
 * its state into Compose state. The receiver runs in an IO coroutine, posts each frame to the main
 * thread for upload, and reports status back on Dispatchers.Main. Stopping closes the server, and
 * a shared stop flag lets the resulting exception be shown as a stop rather than as an error.
 */
package app.zendanix.ui.gui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.zendanix.displaybridge.AndroidFrameSocketServer
import app.zendanix.displaybridge.DisplayBridgeLayout
import app.zendanix.displaybridge.DisplayBridgeSurfaceController
import app.zendanix.displaybridge.FrameBridgeServer
import app.zendanix.displaybridge.NativeDisplayBridge
import app.zendanix.runtime.RuntimeState
import app.zendanix.runtime.RuntimeStorage
import app.zendanix.ui.system.FactState
import app.zendanix.ui.system.MidnightBanner
import app.zendanix.ui.system.MidnightFactRow
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.MidnightSectionDivider
import app.zendanix.ui.system.MidnightSectionLabel
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The display-bridge verification screen.
 *
 * It drives the in-app path end to end: an `android.view.Surface` created
 * by Compose's [AndroidView], handed to [DisplayBridgeSurfaceController], which
 * renders through the native EGL/GLES2 library.
 *
 * It shows two things:
 *  1. a generated test pattern, which proves the Surface→EGL→GLES2 path is
 *     alive at all; and
 *  2. frames mirrored from a guest process — *not* a Wayland compositor.
 */
@Composable
fun LinuxGuiDisplayTestScreen(
    runtimeState: RuntimeState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // startReceiver reads the application context from this before it moves work off the main
    // thread.
    val context = LocalContext.current
    // Every coroutine on this screen is launched in this scope: the receiver, and the close calls
    // from stopReceiver.
    val scope = rememberCoroutineScope()
    // The receiver's frame callback runs on an IO thread and posts through this handler, so
    // controller calls and Compose state writes happen on the main looper.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // -- the native-backed surface --------------------------------------------
    var surfaceGeneration by remember { mutableIntStateOf(0) }
    // These six values are Compose copies of controller fields, and only syncFromController writes
    // them. Any controller call that changes state must be followed by a sync, or the UI keeps
    // showing the old values.
    var phase by remember { mutableStateOf(DisplayBridgeSurfaceController.Phase.IDLE) }
    var mode by remember { mutableStateOf(DisplayBridgeSurfaceController.Mode.PATTERN) }
    var surfaceWidth by remember { mutableIntStateOf(0) }
    var surfaceHeight by remember { mutableIntStateOf(0) }
    var framesRendered by remember { mutableIntStateOf(0) }
    var renderError by remember { mutableStateOf<String?>(null) }

    // Both the SurfaceView and the controller's native factory resolve the
    // Surface through this holder; it is `null` between `surfaceDestroyed` and
    // the next `surfaceCreated`.
    val surfaceRef = remember { SurfaceRef() }
    // The openBridge lambda reads surfaceRef when the controller calls it, not when it is built.
    // It returns null instead of creating a native bridge whenever no Surface is attached.
    val controller = remember {
        DisplayBridgeSurfaceController(
            openBridge = { w, h ->
                val surface = surfaceRef.surface ?: return@DisplayBridgeSurfaceController null
                NativeDisplayBridge.create(surface, w, h)
            },
        )
    }

    // Copies the controller's current state into the Compose state above.
    fun syncFromController() {
        phase = controller.phase
        mode = controller.mode
        surfaceWidth = controller.surfaceWidth
        surfaceHeight = controller.surfaceHeight
        framesRendered = controller.framesRendered
        renderError = controller.lastError
    }

    // While the surface is ready, tick the controller once per display frame
    // and sync its state into Compose.
    // Keyed on the surface generation: a new surface needs a fresh loop.
    LaunchedEffect(surfaceGeneration, phase) {
        // phase is the Compose copy. The first sync that reports READY starts ticking. A sync that
        // moves phase away from READY cancels and relaunches this effect, and the relaunched loop
        // exits at once.
        while (phase == DisplayBridgeSurfaceController.Phase.READY) {
            // Wait for the next display frame.
            withFrameNanos { }
            controller.tick()
            // Syncing after every tick keeps the "Frames rendered" row in step with the
            // controller's counter.
            syncFromController()
        }
    }

    // -- the in-session receiver (guest frames -> surface) --------------------
    var receiverActive by remember { mutableStateOf(false) }
    // The receiver fields below are written only from the main thread, except receiverServer,
    // which the IO coroutine sets and clears.
    var receiverStatus by remember { mutableStateOf("Idle") }
    var receivedCount by remember { mutableIntStateOf(0) }
    var lastFrameLine by remember { mutableStateOf<String?>(null) }
    var receiverServer by remember { mutableStateOf<AndroidFrameSocketServer?>(null) }
    // A one-element array, not Compose state. Both the IO coroutine and onDispose reach the same
    // flag, which records whether a close was asked for so the catch block can tell a deliberate
    // stop from a failure.
    val stopRequested = remember { booleanArrayOf(false) }

    // Returns early while no server exists yet, for example during the rootfs check, so a stop
    // pressed at that moment does nothing. receiverActive is left alone here; the receiver
    // coroutine resets it when its run ends.
    fun stopReceiver() {
        val server = receiverServer ?: return
        stopRequested[0] = true
        receiverStatus = "Stopping…"
        // The close runs on Dispatchers.IO, away from the main thread, and runCatching swallows
        // any exception it throws.
        scope.launch(Dispatchers.IO) { runCatching { server.close() } }
    }

    fun startReceiver() {
        // Guards against a second receiver while one is running; receiverActive turns true before
        // any suspension, so a quick double tap starts only one.
        if (receiverActive) return
        receiverActive = true
        // Clears any earlier stop request, so errors in this run are not reported as "Stopped".
        stopRequested[0] = false
        receivedCount = 0
        lastFrameLine = null
        val appContext = context.applicationContext
        scope.launch(Dispatchers.IO) {
            // The rootfs directory is resolved inside the IO coroutine rather than on the main
            // thread.
            val rootfs = RuntimeStorage(
                appContext.noBackupFilesDir,
            ).rootfsDir
            // Without the rootfs there is no place for the socket file, so the receiver resets
            // itself and returns before any server is created.
            if (!rootfs.isDirectory) {
                withContext(Dispatchers.Main) {
                    receiverActive = false
                    receiverStatus = "Install the Linux environment " +
                        "(Diagnostics) — the socket lives in its rootfs."
                }
                return@launch
            }
            val socketFile = DisplayBridgeLayout.hostSocketFile(rootfs)
            // Declared outside the try so finally can close it. If the constructor throws, it
            // stays null and the safe call skips the close.
            var socket: AndroidFrameSocketServer? = null
            try {
                socket = AndroidFrameSocketServer(socketFile)
                // Published so that stopReceiver and onDispose can close this server from
                // elsewhere.
                receiverServer = socket
                withContext(Dispatchers.Main) {
                    receiverStatus = "Listening — no frame received yet"
                }
                val bridge = FrameBridgeServer(socket)
                // bridge.run calls the lambda for each frame on this IO thread. Its Int result is
                // used below as the number of frames, so a return without error is a normal end of
                // stream.
                val frames = bridge.run { frame ->
                    // Hand the frame to the main thread, which owns the controller.
                    val pixels = frame.pixels
                    mainHandler.post {
                        // Counts every delivered frame, including ones that could not be uploaded.
                        receivedCount++
                        val desc =
                            "${frame.width}×${frame.height} · ${frame.pixels.size} B" +
                                " · crc ${java.lang.Long.toHexString(frame.crc32)}"
                        // Reads the controller's own phase, not the Compose copy, which can lag
                        // until the next sync.
                        if (controller.phase == DisplayBridgeSurfaceController.Phase.READY) {
                            // Copies the bytes into a direct buffer in native byte order. For a
                            // 64×64 RGBA frame, the put leaves position at 16384, and flip sets
                            // position 0 and limit 16384, so the upload reads the whole frame from
                            // the start. The cast makes the call resolve to Buffer.flip, which
                            // older Android runtimes provide.
                            val direct = ByteBuffer
                                .allocateDirect(pixels.size)
                                .order(ByteOrder.nativeOrder())
                            direct.put(pixels)
                            (direct as Buffer).flip()
                            // uploadFrame's Boolean result decides which status line is shown.
                            val uploaded = controller.uploadFrame(
                                direct, frame.width, frame.height,
                            )
                            lastFrameLine = if (uploaded) {
                                "mirrored into the surface: $desc"
                            } else {
                                "arrived but the surface upload failed: $desc"
                            }
                        } else {
                            lastFrameLine =
                                "arrived, but there is no live surface to mirror it into: $desc"
                        }
                        // Syncing here makes any mode or error change caused by the upload appear
                        // in the rows below.
                        syncFromController()
                    }
                }
                // The normal end of bridge.run. The message depends on whether any frame came
                // through before the stream closed.
                withContext(Dispatchers.Main) {
                    receiverStatus = if (frames > 0) {
                        "Stream closed after $frames frame(s)"
                    } else {
                        "Stopped with no frame"
                    }
                    receiverActive = false
                }
            } catch (error: Throwable) {
                // A close from stopReceiver or onDispose surfaces here as an exception. The stop
                // flag decides whether it reads as "Stopped" or as an error message, falling back
                // to the class name when the message is null.
                withContext(Dispatchers.Main) {
                    receiverActive = false
                    receiverStatus = if (stopRequested[0]) {
                        "Stopped"
                    } else {
                        "Receiver error: ${error.message ?: error.javaClass.simpleName}"
                    }
                }
            } finally {
                // Runs on every exit path. The server is unpublished first so later stop presses
                // find nothing to close. Closing again after stopReceiver has already done so is
                // wrapped in runCatching.
                receiverServer = null
                runCatching { socket?.close() }
            }
        }
    }

    // Keyed on Unit, so onDispose runs only when the screen leaves composition. It sets the flag
    // first so the receiver's catch block reports the close as a stop.
    DisposableEffect(Unit) {
        onDispose {
            // Closing the server unblocks a pending accept()/read().
            stopRequested[0] = true
            receiverServer?.let { server -> runCatching { server.close() } }
        }
    }

    // Read on every recomposition directly from NativeDisplayBridge, not held in Compose state.
    val bridgeAvailable = NativeDisplayBridge.available
    val bridgeLoadError = NativeDisplayBridge.loadError

    MidnightPageScaffold(
        title = "Display bridge",
        onBack = onBack,
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))

            MidnightBanner(
                text = "This screen draws through the real in-app path: an Android Surface rendered " +
                    "by native EGL/GLES2 code. It shows a generated test pattern and can mirror raw " +
                    "frames sent by a Linux process — it is not the Wayland compositor and not a desktop.",
                modifier = Modifier.padding(horizontal = 20.dp),
                false,
            )

            Spacer(Modifier.height(14.dp))
            MidnightSectionDivider()
            Spacer(Modifier.height(12.dp))

            // -- Native bridge: what is actually loaded --------------------------
            MidnightSectionLabel("Native bridge")
            Spacer(Modifier.height(4.dp))
            MidnightFactRow(
                label = "Library",
                value = DisplayBridgeLayout.BRIDGE_LIB_NAME,
                state = FactState.NEUTRAL,
            )
            MidnightFactRow(
                label = "Loaded",
                value = if (bridgeAvailable) "Yes" else "No",
                state = if (bridgeAvailable) FactState.OK else FactState.FAIL,
            )
            // Both notes appear only when the library failed to load; "unknown" covers a null
            // loadError.
            if (!bridgeAvailable) {
                MidnightNote(
                    text = "Load error: ${bridgeLoadError ?: "unknown"}",
                )
                MidnightNote(
                    text = "The library ships with the app; a load failure here would mean the " +
                        "build is broken, not that the feature is missing.",
                )
            }

            Spacer(Modifier.height(14.dp))
            MidnightSectionDivider()
            Spacer(Modifier.height(12.dp))

            // -- Surface + test pattern ------------------------------------------
            MidnightSectionLabel("Surface")
            Spacer(Modifier.height(8.dp))

            // Keyed on surfaceRef and controller, both remembered for the screen's lifetime, so
            // the factory stays the same lambda across recompositions.
            val surfaceFactory: (Context) -> SurfaceView = remember(surfaceRef, controller) {
                { ctx ->
                    SurfaceView(ctx).apply {
                        holder.addCallback(
                            object : SurfaceHolder.Callback {
                                // Only stores the Surface and bumps the generation. The controller
                                // is opened in surfaceChanged, which the holder calls at least
                                // once after surfaceCreated with the real size.
                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    surfaceRef.surface = holder.surface
                                    surfaceGeneration++
                                }

                                override fun surfaceChanged(
                                    holder: SurfaceHolder,
                                    format: Int,
                                    width: Int,
                                    height: Int,
                                ) {
                                    // Re-sync so the shown state reflects the new dimensions.
                                    if (controller.phase == DisplayBridgeSurfaceController.Phase.READY) {
                                        // A size change on a live bridge is passed on as a resize.
                                        // Any other phase, including FAILED, gets a fresh
                                        // onSurfaceReady attempt with these dimensions.
                                        controller.onSurfaceSizeChanged(width, height)
                                    } else {
                                        controller.onSurfaceReady(width, height)
                                    }
                                    syncFromController()
                                }

                                override fun surfaceDestroyed(holder: SurfaceHolder) {
                                    // The bridge is released and the phase drops to IDLE, so the
                                    // loop stops and the next surfaceChanged opens a new bridge.
                                    controller.onSurfaceDestroyed()
                                    syncFromController()
                                    // Cleared after the controller has released its bridge. From
                                    // here until the next surfaceCreated, openBridge returns null.
                                    surfaceRef.surface = null
                                    // The generation changes here and in surfaceCreated, so the
                                    // ticking effect restarts around every surface lifetime.
                                    surfaceGeneration++
                                }
                            },
                        )
                    }
                }
            }

            // Fixed at 180dp tall and full width minus 20dp padding on each side; those pixel
            // dimensions reach surfaceChanged.
            AndroidView(
                factory = surfaceFactory,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .padding(horizontal = 20.dp),
            )

            Spacer(Modifier.height(6.dp))
            MidnightFactRow(
                label = "State",
                value = when (phase) {
                    // Each phase maps to a label, and the when below maps it to a colour state.
                    DisplayBridgeSurfaceController.Phase.IDLE -> "Waiting for the surface"
                    DisplayBridgeSurfaceController.Phase.READY -> "Rendering"
                    DisplayBridgeSurfaceController.Phase.FAILED -> "Failed"
                },
                state = when (phase) {
                    DisplayBridgeSurfaceController.Phase.READY -> FactState.OK
                    DisplayBridgeSurfaceController.Phase.FAILED -> FactState.FAIL
                    DisplayBridgeSurfaceController.Phase.IDLE -> FactState.NEUTRAL
                },
            )
            MidnightFactRow(
                label = "Size",
                value = if (surfaceWidth > 0 && surfaceHeight > 0) "${surfaceWidth}×${surfaceHeight}" else "—",
            )
            MidnightFactRow(label = "Frames rendered", value = "$framesRendered")
            MidnightFactRow(
                label = "Mode",
                value = when (mode) {
                    DisplayBridgeSurfaceController.Mode.PATTERN -> "Generated pattern"
                    DisplayBridgeSurfaceController.Mode.MIRRORED_FRAME -> "Mirrored guest frame"
                },
            )
            // Shown only while the controller reports a lastError.
            renderError?.let { error ->
                MidnightNote(text = "Surface error: $error")
            }
            MidnightNote(
                text = "If the pattern's sweep line moves, the surface path (Surface → EGL → GLES2) " +
                    "is demonstrably alive on this device.",
            )

            Spacer(Modifier.height(14.dp))
            MidnightSectionDivider()
            Spacer(Modifier.height(12.dp))

            // -- Guest frames ------------------------------------------------------
            MidnightSectionLabel("Guest frames")
            Spacer(Modifier.height(4.dp))
            MidnightNote(
                text = "The receiver binds var/lib/zendanix/gui/bridge.sock inside the " +
                    "runtime rootfs; a guest process reaches the same file at the same path. Raw RGBA " +
                    "frames, not Wayland: this proves the process-to-display transport.",
            )
            Spacer(Modifier.height(6.dp))
            // The row is marked OK only while receiverActive is true, whatever the status text
            // says.
            MidnightFactRow(
                label = "Receiver",
                value = receiverStatus,
                state = if (receiverActive) FactState.OK else FactState.NEUTRAL,
            )
            MidnightFactRow(label = "Frames received", value = "$receivedCount")
            lastFrameLine?.let { line -> MidnightNote(text = line) }
            Spacer(Modifier.height(6.dp))
            MidnightNote(
                text = "To send a frame, run in the Terminal:\n" +
                    "python3 tools/gui-bridge/send_test_pattern.py\n" +
                    "    --socket var/lib/zendanix/gui/bridge.sock",
            )

            Spacer(Modifier.height(16.dp))

            // receiverActive switches the button between stop and start; it turns false again only
            // from the receiver coroutine's main-thread updates.
            if (receiverActive) {
                MidnightQuietButton(
                    text = "Stop listening",
                    onClick = { stopReceiver() },
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            } else {
                // Enabled only when the runtime is READY. startReceiver also checks the rootfs
                // directory itself, so a missing install is still reported.
                MidnightQuietButton(
                    text = "Listen for a guest frame",
                    enabled = runtimeState == RuntimeState.READY,
                    modifier = Modifier.padding(horizontal = 20.dp),
                    onClick = { startReceiver() },
                )
            }

            if (runtimeState != RuntimeState.READY) {
                Spacer(Modifier.height(6.dp))
                MidnightNote(
                    text = "Listening needs the Linux environment (the socket lives in its " +
                        "rootfs). Install it from Diagnostics first.",
                )
            }

            // Shown only in mirrored mode. clearUploadedFrame followed by a sync updates the
            // Compose mode copy, and the button disappears once the controller leaves
            // MIRRORED_FRAME.
            if (mode == DisplayBridgeSurfaceController.Mode.MIRRORED_FRAME) {
                Spacer(Modifier.height(10.dp))
                MidnightQuietButton(
                    text = "Back to the test pattern",
                    onClick = {
                        controller.clearUploadedFrame()
                        syncFromController()
                    },
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }

            Spacer(Modifier.height(28.dp))
        }
    }
}
