package app.zendanix.gui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.zendanix.displaybridge.AndroidFrameSocketServer
import app.zendanix.displaybridge.DisplayBridgeLayout
import app.zendanix.displaybridge.FrameProtocol
import app.zendanix.displaybridge.FrameReceiver
import app.zendanix.displaybridge.FrameSocketServer
import app.zendanix.displaybridge.NativeDisplayBridge
import app.zendanix.displaybridge.ShmFrameProtocol
import app.zendanix.displaybridge.ShmFrameReceiver
import app.zendanix.packages.PackageGateway
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeState
import app.zendanix.runtime.RuntimeStorage
import app.zendanix.terminal.TerminalService
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.SequenceInputStream
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * App-scoped controller for the Linux desktop GUI.
 *
 * Owns the bridge listener, the input connection, and the [GuestDesktopSession]
 * for the whole process, outside any Compose screen, so leaving the desktop
 * screen does not stop the guest. Stopping is an explicit [stop] or process
 * death.
 */
class DesktopSessionController private constructor(internal val appContext: Context) {

    private var frameServer: FrameSocketServer? = null

    @Volatile
    private var inputClient: InputClient? = null
    private var inputJob: Job? = null
    private var lastCounterPostNs = 0L

    @Volatile
    private var latestFrame: FrameSnapshot? = null
    private var moveQueued = false
    private var pendingMove: Pair<Int, Int>? = null
    /**
     * pendingY0 and pendingY1 only mean something while pendingBuffer >= 0.
     */
    private var pendingY0 = 0
    private var pendingY1 = 0
    private var receiveJob: Job? = null

    /** Output of the shared-memory connection, used to hand buffers back to the guest. */
    @Volatile
    private var releaseOut: OutputStream? = null

    @Volatile
    private var ring: ShmRing? = null

    private val session = GuestDesktopSession.forContext(appContext)
    private val rootfsDir: File = RuntimeStorage(appContext.noBackupFilesDir).rootfsDir
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    var phase by mutableStateOf<GuestDesktopSession.Phase>(GuestDesktopSession.Phase.Idle)
        private set

    var listenerStatus by mutableStateOf("Not listening")
        private set

    /**
     * Connection status for the guest-side input module
     * (`var/lib/zendanix/gui/input.sock` under the rootfs).
     */
    var inputStatus by mutableStateOf("not connected")
        private set

    var inputConnected by mutableStateOf(false)
        private set

    var framesReceived by mutableIntStateOf(0)
        private set

    /** `WxH · ...` of the most recent frame, for diagnostics. */
    var lastFrameLine by mutableStateOf<String?>(null)
        private set

    var logTail by mutableStateOf<List<String>>(emptyList())

    /** GPU verdict parsed from the session log. */
    var gpuStatus by mutableStateOf<GpuStatus>(GpuStatus.Unknown)
        private set

    /** Last start refusal/failure reason, shown by the desktop screen. */
    var startError by mutableStateOf<String?>(null)

    /**
     * Process count from a host-side /proc scan, refreshed every few seconds
     * while the guest is alive. 0 until the first scan of a live guest.
     */
    var processCount by mutableIntStateOf(0)
        private set

    /** High-water mark of [processCount] since the last start. */
    var processPeak by mutableIntStateOf(0)
        private set

    /** Non-null while the guest's missing packages are being installed. */
    var setupStatus by mutableStateOf<String?>(null)
        private set

    /** Guest size used by the last start. */
    var guestSize by mutableStateOf(DesktopPresentation.DEFAULT_GUEST)
        private set

    /** True from [start] until the guest launch has settled. */
    var startInFlight by mutableStateOf(false)
        private set

    /** True from [stop] until the session process has exited. */
    var stopInFlight by mutableStateOf(false)
        private set

    /**
     * Bumped whenever a new frame arrives (socket or shared memory) or the
     * frame state is cleared; composition reads it to decide when the frame
     * image must be rebuilt.
     */
    private val frameSeq = AtomicLong(0L)

    /**
     * Open-app list from the guest's window registry, polled for the whole
     * process lifetime like the log tail; empty while no session is live.
     */
    var windows by mutableStateOf<List<DesktopWindow>>(emptyList())
        private set

    /** Agent activity reported by the guest; null when idle or no session is live. */
    var agentActivity by mutableStateOf<DesktopAgentActivity?>(null)
        private set

    /** Last launch failure, shown by the desktop screen. */
    var launchError by mutableStateOf<String?>(null)
        private set

    /**
     * Dock requests read from the guest's dock-request file, consumed by the
     * desktop screen. The file is deleted on read.
     */
    val dockRequests = MutableSharedFlow<String>(extraBufferCapacity = 8)

    private val shmLock = Any()
    private val releaseLock = Any()

    /** Ring index waiting to be presented, or -1. */
    private var pendingBuffer = -1

    /** Ring index currently on screen, or -1. */
    private var displayedBuffer = -1
    private val receivedFrames = AtomicLong(0L)

    private val shmSink = object : ShmFrameReceiver.Sink {
        override fun onSetup(setup: ShmFrameProtocol.Setup, buffers: List<ByteBuffer>) {
            // The swap and the index reset happen under one lock, so takeSharedFrame never pairs
            // indices from the old ring with the new buffers.
            val old = synchronized(shmLock) {
                val previous = ring
                ring = ShmRing(setup, buffers)
                pendingBuffer = -1
                displayedBuffer = -1
                previous
            }
            // A SharedFrame taken before the swap can still reference the old buffers. Unmapping
            // is queued on the main thread after work already posted there, not done under the
            // lock.
            unmapLater(old)
            mainHandler.post { lastFrameLine = "${setup.width}×${setup.height} · shared memory" }
        }

        // Runs on the receive thread. A buffer left pending is returned to the guest before being
        // replaced, so each frame holds at most one buffer that has not been presented. The dirty
        // rows become the union of both ranges: pending rows 10..40 followed by a frame with rows
        // 30..90 leaves 10..90 pending.
        override fun onFrame(frame: ShmFrameProtocol.Frame) {
            synchronized(shmLock) {
                if (ring == null) return
                if (pendingBuffer >= 0) {
                    // The previous frame was never presented: hand it back and
                    // merge its dirty rows into the new one.
                    releaseBuffer(pendingBuffer)
                    pendingY0 = minOf(pendingY0, frame.y0)
                    pendingY1 = maxOf(pendingY1, frame.y1)
                } else {
                    pendingY0 = frame.y0
                    pendingY1 = frame.y1
                }
                pendingBuffer = frame.buffer
            }
            frameSeq.incrementAndGet()
            countFrame()
        }
    }

    private val stopRequested = AtomicBoolean(false)
    private val stopInProgress = AtomicBoolean(false)

    /**
     * Coroutines launched here must not touch inputThread or inputLock, which are initialised
     * after this block.
     */
    init {
        scope.launch(Dispatchers.Main.immediate) {
            // wasLive is computed from the previous phase before it is overwritten, so only a
            // live-to-dead transition triggers cleanup.
            session.phase.collect { next ->
                val wasLive = phase is GuestDesktopSession.Phase.Starting ||
                    phase == GuestDesktopSession.Phase.Running
                phase = next
                val live = next is GuestDesktopSession.Phase.Starting ||
                    next == GuestDesktopSession.Phase.Running
                // The service is told whether a desktop is starting or running.
                TerminalService.setDesktopRunning(appContext, live)
                // The guest went away without stop(): release bridge and input.
                if (wasLive && !live && !stopInProgress.get()) onSessionEndedUnexpectedly()
            }
        }
        scope.launch(Dispatchers.Main.immediate) {
            while (isActive) {
                val lines = session.snapshotLog()
                val tail = lines.takeLast(LOG_TAIL_LINES)
                if (tail != logTail) logTail = tail
                val gpu = GpuStatus.fromLog(lines)
                if (gpu != gpuStatus) gpuStatus = gpu
                delay(1000L)
            }
        }
        scope.launch { pollWindows() }
        scope.launch { pollDock() }
        scope.launch { pollProcesses() }
        // Reconnects the input module whenever a live session has lost it.
        scope.launch {
            while (isActive) {
                delay(INPUT_SUPERVISOR_PERIOD_MS)
                if (isSessionLive() && !inputConnected) ensureInputLoop()
            }
        }
        // Clean up a session tree left behind while no session is live.
        scope.launch {
            runCatching {
                if (!isSessionLive()) session.killStaleSessionTree()
            }
        }
    }

    /** Single thread that serialises everything sent to the input module. */
    private val inputThread: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "gui-input").apply { isDaemon = true }
    }
    private val inputLock = Any()

    /** True while a desktop instance is alive or still being torn down in the background. */
    val isRunning: Boolean
        get() = stopInProgress.get() ||
            phase is GuestDesktopSession.Phase.Starting ||
            phase == GuestDesktopSession.Phase.Running

    val latestFrameSeq: Long
        get() = frameSeq.get()

    fun latestFrame(): FrameSnapshot? = latestFrame

    val rootfs: File
        get() = rootfsDir

    fun activateWindow(window: DesktopWindow) {
        runInput {
            val client = inputClient ?: return@runInput
            if (!client.connected) return@runInput
            client.sendWindowActivate(window.id)?.let { onInputProblem(it) }
        }
    }

    fun closeWindow(window: DesktopWindow) {
        runInput {
            val client = inputClient ?: return@runInput
            if (!client.connected) return@runInput
            client.sendWindowClose(window.id)?.let { onInputProblem(it) }
        }
    }

    fun launchApp(app: DesktopApp) {
        // The previous failure is cleared before a new attempt.
        launchError = null
        scope.launch {
            val problem = session.launchApp(DesktopApps.launchCommand(app))
            if (problem != null) withContextMain { launchError = "${app.name}: $problem" }
        }
    }

    fun setAgentControl(enabled: Boolean): Boolean {
        val applied = DesktopAgentControl.setEnabled(rootfsDir, enabled)
        // Cleared immediately because the poll loop would only clear it after up to
        // WINDOW_POLL_MS.
        if (!enabled) agentActivity = null
        if (applied && isSessionLive()) {
            scope.launch { session.launchApp(DesktopAgentControl.SYNC_COMMAND) }
        }
        return applied
    }

    fun dismissLaunchError() {
        launchError = null
    }

    private suspend fun pollDock() {
        val request = File(rootfsDir, DOCK_REQUEST_PATH)
        while (scope.isActive) {
            if (request.isFile && isSessionLive()) {
                val side = runCatching { request.readText().trim() }.getOrDefault("")
                request.delete()
                // tryEmit never suspends. With no collector, or with all 8 buffer slots full, the
                // request is dropped, and the file is already deleted.
                if (side.isNotEmpty()) dockRequests.tryEmit(side)
            }
            delay(DOCK_POLL_MS)
        }
    }

    private suspend fun pollWindows() {
        val registry = DesktopWindows.hostFile(rootfsDir)
        while (scope.isActive) {
            // Only a live guest may publish windows: a restarted desktop
            // comes back with an empty strip.
            val fresh = if (isSessionLive()) {
                runCatching { DesktopWindows.parse(if (registry.isFile) registry.readText() else null) }
                    .getOrDefault(emptyList())
            } else {
                emptyList()
            }
            if (fresh != windows) withContextMain { windows = fresh }
            // Same guard: activity is published only while the session
            // lives, and is cleared with it.
            val freshActivity = if (isSessionLive()) DesktopAgentControl.activity(rootfsDir) else null
            if (freshActivity != agentActivity) withContextMain { agentActivity = freshActivity }
            delay(WINDOW_POLL_MS)
        }
    }

    /**
     * Host-side /proc scan while the guest is alive. Publishes the count and
     * peak and persists a record under [PROCESS_RECORD_PATH]. Failures stay
     * silent; the next scan retries.
     */
    private suspend fun pollProcesses() {
        val record = File(rootfsDir, PROCESS_RECORD_PATH)
        val selfPid = Process.myPid()
        while (scope.isActive) {
            if (isSessionLive()) {
                val count = runCatching {
                    ProcessBudget.count(ProcessBudget.scan(), selfPid)
                }.getOrNull()
                if (count != null) {
                    // The peak is computed off the main thread from the published value. start
                    // resets it to 0.
                    val peak = maxOf(processPeak, count)
                    withContextMain {
                        processCount = count
                        processPeak = peak
                    }
                    runCatching {
                        record.parentFile?.mkdirs()
                        record.writeText(ProcessBudget.record(count, peak, System.currentTimeMillis()) + "\n")
                    }
                }
            }
            delay(PROCESS_POLL_MS)
        }
    }

    val hasSharedFrames: Boolean
        get() = ring != null

    /**
     * Takes the pending shared-memory frame, or with [forceFull] the one on
     * screen again, as a full-height update. Null when there is nothing to show.
     */
    fun takeSharedFrame(forceFull: Boolean): SharedFrame? = synchronized(shmLock) {
        // Taking a frame clears pendingBuffer but does not release its buffer. The buffer stays
        // held until sharedFramePresented reports what became of it, so callers must always report
        // each frame they take.
        val current = ring ?: return null
        val height = current.setup.height
        var index = pendingBuffer
        var y0: Int
        var y1: Int
        if (index >= 0) {
            y0 = pendingY0
            y1 = pendingY1
            pendingBuffer = -1
        } else {
            if (!forceFull) return null
            index = displayedBuffer
            if (index < 0) return null
            y0 = 0
            y1 = height
        }
        // forceFull widens any range to the whole height. A pending range of 10..90 on a 600-row
        // ring is returned as 0..600.
        if (forceFull) {
            y0 = 0
            y1 = height
        }
        SharedFrame(current.buffers[index], current.setup.width, height, y0, y1, index, current)
    }

    /**
     * Reports what became of a frame from [takeSharedFrame]: an uploaded frame
     * replaces the displayed one, whose buffer goes back to the guest; a frame
     * that was not uploaded is queued again unless a newer one is pending.
     */
    fun sharedFramePresented(frame: SharedFrame, uploaded: Boolean) {
        // The identity check against the current ring ignores frames taken from a ring that
        // onSetup or clearFrameState has since replaced. Their indices belong to the old mapping
        // and must not be released on the new connection.
        synchronized(shmLock) {
            val current = ring
            if (current != null && current === frame.owner) {
                if (uploaded) {
                    // Redrawing the buffer already on screen, as a forceFull take does, must not
                    // release it. Only a different buffer replaces it and frees the previous one.
                    if (displayedBuffer != frame.token) {
                        val previous = displayedBuffer
                        displayedBuffer = frame.token
                        if (previous >= 0) releaseBuffer(previous)
                    }
                } else if (frame.token != displayedBuffer) {
                    if (pendingBuffer < 0) {
                        pendingBuffer = frame.token
                        pendingY0 = 0
                        pendingY1 = current.setup.height
                    } else {
                        releaseBuffer(frame.token)
                    }
                }
            }
        }
    }

    /**
     * Callers hold shmLock. releaseLock also serialises writes to the socket. With no connection,
     * the release is dropped.
     */
    private fun releaseBuffer(index: Int) {
        val out = releaseOut ?: return
        try {
            synchronized(releaseLock) {
                out.write(ShmFrameProtocol.encodeRelease(index))
                out.flush()
            }
        } catch (e: IOException) {
            // The connection is gone; the receive loop drops it.
        }
    }

    /** Counts shared-memory frames, posting the counter at most every [COUNTER_POST_INTERVAL_NS]. */
    private fun countFrame() {
        val total = receivedFrames.incrementAndGet()
        val now = System.nanoTime()
        // Throttled to one post per 250 ms, about four counter updates a second, however fast
        // frames arrive.
        if (now - lastCounterPostNs >= COUNTER_POST_INTERVAL_NS) {
            lastCounterPostNs = now
            mainHandler.post { framesReceived = total.toInt() }
        }
    }

    /**
     * Does nothing for null, so callers can pass the previous ring without checking it.
     */
    private fun unmapLater(old: ShmRing?) {
        if (old == null) return
        mainHandler.post {
            for (buffer in old.buffers) NativeDisplayBridge.unmap(buffer)
        }
    }

    fun start(size: DesktopPresentation.GuestSize = DesktopPresentation.DEFAULT_GUEST) {
        when (
            DesktopPresentation.startRefusal(
                phase,
                startInFlight,
                RuntimeManager.state.value == RuntimeState.READY,
                stopInProgress.get(),
            )
        ) {
            null -> Unit
            DesktopPresentation.StartRefusal.ALREADY_RUNNING -> return
            DesktopPresentation.StartRefusal.RUNTIME_MISSING -> {
                startError = "The Linux environment is not installed. Set it up from Diagnostics first."
                return
            }
        }
        startError = null
        processPeak = 0
        guestSize = size
        startInFlight = true
        scope.launch {
            val setupProblem = prepareGuest()
            // Setup progress is cleared whatever the outcome, before any error is shown.
            withContextMain { setupStatus = null }
            if (setupProblem != null) {
                withContextMain {
                    startError = setupProblem
                    startInFlight = false
                }
                return@launch
            }
            val listenerProblem = openListener()
            if (listenerProblem != null) {
                postListener(listenerProblem)
                withContextMain {
                    startError = listenerProblem
                    startInFlight = false
                }
                return@launch
            }
            val command = session.defaultGuestCommand(size)
            var problem = session.start(command)
            var retries = 0
            // The previous session may still be draining after a stop.
            while (problem == GuestDesktopSession.ALREADY_RUNNING && retries < STOP_DRAIN_RETRIES) {
                delay(STOP_DRAIN_RETRY_MS)
                retries++
                problem = session.start(command)
            }
            // A failed start closes the listener opened above, so the next start opens a fresh
            // one.
            if (problem != null) {
                closeListener()
                withContextMain { startError = problem }
            }
            withContextMain { startInFlight = false }
        }
    }

    /** Installs the guest tools and missing packages; returns a problem or null. */
    private suspend fun prepareGuest(): String? {
        val tools = GuestDesktopTools.ensureInstalled(rootfsDir) { appContext.assets.open(it) }
        GuestDesktopTools.problem(tools)?.let { return it }
        val missing = GuestDesktopStack.missing(rootfsDir)
        if (missing.isNotEmpty()) {
            postSetup("Setting up the desktop (one time, needs network): ${missing.size} packages")
            val failure = PackageGateway.installPackages(missing) { step ->
                postSetup("Setting up the desktop — $step")
            }
            if (failure != null) return "Could not install the desktop's packages: $failure"
            val stillMissing = GuestDesktopStack.missing(rootfsDir)
            if (stillMissing.isNotEmpty()) {
                return "The packages installed, but ${stillMissing.joinToString()} is still missing. " +
                    "This Linux release may carry a Weston the desktop module does not match."
            }
        }
        // Recorded only once every required package is confirmed present. Optional packages come
        // afterwards.
        GuestDesktopStack.markInstalled(rootfsDir)
        val optional = GuestDesktopStack.missingOptional(rootfsDir)
        if (optional.isEmpty()) return null
        postSetup("Setting up screen sharing: ${optional.size} packages")
        val optionalFailure = PackageGateway.installPackages(optional) { step ->
            postSetup("Setting up screen sharing — $step")
        }
        // Optional packages never block the start.
        if (optionalFailure != null) Log.w("DesktopSession", "screen sharing packages not installed: $optionalFailure")
        return null
    }

    private fun postSetup(text: String) {
        mainHandler.post { setupStatus = text }
    }

    fun stop() {
        // The compare-and-set makes repeated stops no-ops until the session process has exited.
        // Holding stopInProgress until then also keeps the phase collector from treating this exit
        // as unexpected.
        if (!stopInProgress.compareAndSet(false, true)) return
        // The state write happens directly on the main thread, otherwise it is posted, so callers
        // on any thread get the flag set.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopInFlight = true
        } else {
            mainHandler.post { stopInFlight = true }
        }
        session.stop()
        closeListener()
        disconnectInput()
        clearFrameState()
        scope.launch {
            // stopInProgress is cleared only after the process is gone, so isRunning and
            // startRefusal keep treating the guest as busy until then.
            while (session.processAlive) delay(STOP_POLL_MS)
            withContextMain {
                startError = null
                stopInFlight = false
                stopInProgress.set(false)
            }
        }
    }

    /** Moves the pointer; with a non-null [down] also presses or releases the left button. */
    fun sendPointer(x: Int, y: Int, down: Boolean?) {
        if (down == null) {
            sendPointerMove(x, y)
            return
        }
        runInput { sendPointerNow(x, y, down) }
    }

    /** Coalesces moves: only the latest position is sent once the input thread gets to it. */
    fun sendPointerMove(x: Int, y: Int) {
        // Only the first move since the last flush schedules a task. Three moves before the input
        // thread runs produce one task, which sends only the third position.
        val schedule = synchronized(inputLock) {
            pendingMove = x to y
            if (moveQueued) {
                false
            } else {
                moveQueued = true
                true
            }
        }
        if (schedule) inputThread.execute { flushPendingMove() }
    }

    /** [button] defaults to 272, BTN_LEFT. */
    fun sendPointerButton(down: Boolean, button: Int = InputClient.BTN_LEFT) {
        runInput {
            val client = inputClient ?: return@runInput
            if (!client.connected) return@runInput
            client.sendPointerButton(down, button)?.let { onInputProblem(it) }
        }
    }

    fun sendScroll(notches: Int, axis: Int = InputClient.AXIS_VERTICAL) {
        if (notches == 0) return
        runInput {
            val client = inputClient ?: return@runInput
            if (!client.connected) return@runInput
            client.sendScroll(notches, axis)?.let { onInputProblem(it) }
        }
    }

    /**
     * Returns true once the key is queued, not delivered. The client captured here is the one
     * used, even if it is replaced before the task runs.
     */
    fun sendKey(key: GuestKey): Boolean {
        val client = inputClient ?: return false
        if (!client.connected) return false
        runInput {
            client.sendKey(key.code, key.pressed)?.let { onInputProblem(it) }
        }
        return true
    }

    fun sendText(text: String): String? {
        val client = inputClient ?: return "the input module is not connected"
        if (!client.connected) return "the input module is not connected"
        // Runs synchronously on the caller's thread, outside the input thread's ordering with
        // queued pointer and key events.
        val problem = client.typeText(text)
        if (problem != null) onInputProblem(problem)
        return problem
    }

    /** Runs [task] on the input thread after any queued pointer move. */
    private fun runInput(task: () -> Unit) {
        // The queued move is flushed first, so a click or key lands at the latest pointer
        // position.
        inputThread.execute {
            flushPendingMove()
            task()
        }
    }

    private fun flushPendingMove() {
        val move = synchronized(inputLock) {
            moveQueued = false
            val queued = pendingMove
            pendingMove = null
            queued
        }
        if (move == null) return
        sendPointerNow(move.first, move.second, null)
    }

    private fun sendPointerNow(x: Int, y: Int, button: Boolean?) {
        val client = inputClient ?: return
        if (!client.connected) return
        // The button is sent only if the move succeeded. The first error is what gets reported.
        val problem = client.sendPointerAbs(x, y) ?: button?.let { client.sendPointerButton(it) }
        if (problem != null) onInputProblem(problem)
    }

    private fun isSessionLive(): Boolean {
        val value = session.phase.value
        return value is GuestDesktopSession.Phase.Starting ||
            value == GuestDesktopSession.Phase.Running
    }

    private fun openListener(): String? {
        // Idempotent while a server exists. stopRequested is reset before the loop starts,
        // otherwise the loop would exit at once.
        if (frameServer != null) return null
        if (!rootfsDir.isDirectory) return "the Linux environment is not installed"
        return try {
            val server = frameServerFactory(DisplayBridgeLayout.hostSocketFile(rootfsDir))
            frameServer = server
            stopRequested.set(false)
            postListener("Listening at var/lib/zendanix/gui/bridge.sock")
            receiveJob = scope.launch { receiveLoop(server) }
            null
        } catch (e: Throwable) {
            frameServer = null
            "bridge listener failed: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Accepts bridge connections one at a time. After the greeting, the first
     * bytes tell a shared-memory setup from a plain socket frame stream.
     */
    private suspend fun receiveLoop(server: FrameSocketServer) {
        val receiver = FrameReceiver()
        while (!stopRequested.get() && scope.isActive) {
            try {
                val connection = server.accept()
                try {
                    // The greeting goes out before anything is read. The next SETUP_MAGIC.size
                    // bytes decide the protocol, and a stream that ends first yields null.
                    connection.output.write(FrameProtocol.HANDSHAKE.toByteArray(Charsets.US_ASCII))
                    connection.output.flush()
                    val prefix = readPrefix(connection.input, ShmFrameProtocol.SETUP_MAGIC.size)
                    if (prefix == null) {
                        // Closed before sending anything.
                    } else if (ShmFrameProtocol.isSetup(prefix)) {
                        // Set before receiving so that releases reach this connection. The finally
                        // block clears it when the connection ends.
                        releaseOut = connection.output
                        ShmFrameReceiver().receive(connection, prefix, shmSink)
                    } else {
                        // The bytes already consumed are put back in front of the stream, so the
                        // frame parser sees it from its first byte.
                        receiver.receive(
                            SequenceInputStream(ByteArrayInputStream(prefix), connection.input),
                            Int.MAX_VALUE,
                        ) { frame ->
                            publishFrame(frame.width, frame.height, frame.pixels, frame.crc32)
                        }
                    }
                } finally {
                    releaseOut = null
                    runCatching { connection.close() }
                }
            } catch (e: Throwable) {
                // Listener closed or the connection failed: stop receiving.
                return
            }
        }
    }

    @Throws(IOException::class)
    private fun readPrefix(input: InputStream, length: Int): ByteArray? {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(bytes, offset, length - offset)
            if (read < 0) return null
            offset += read
        }
        return bytes
    }

    private fun publishFrame(width: Int, height: Int, pixels: ByteArray, crc32: Long) {
        // Once closeListener has set stopRequested, late socket frames are dropped rather than
        // shown.
        if (stopRequested.get()) return
        latestFrame = FrameSnapshot(width, height, pixels, crc32)
        frameSeq.incrementAndGet()
        val line = "$width×$height · crc ${java.lang.Long.toHexString(crc32)}"
        mainHandler.post {
            framesReceived += 1
            lastFrameLine = line
        }
    }

    private fun closeListener() {
        // Set even when there is no server, so publishFrame stops publishing.
        stopRequested.set(true)
        val server = frameServer ?: return
        frameServer = null
        receiveJob?.cancel()
        receiveJob = null
        mainHandler.post { listenerStatus = "Not listening" }
        scope.launch { runCatching { server.close() } }
    }

    private fun ensureInputLoop() {
        if (inputConnected) return
        if (inputJob?.isActive == true) return
        val socketFile = InputClient.hostSocketFile(rootfsDir)
        inputJob = scope.launch {
            var problem: String? = null
            var attempt = 0
            // Up to 200 attempts 300 ms apart, about 60 s, stopping early if the session ends.
            // [problem] keeps the last connect error for the status.
            while (attempt < INPUT_CONNECT_ATTEMPTS && isSessionLive()) {
                if (socketFile.exists()) {
                    val client = InputClient(socketFile)
                    problem = client.connect()
                    if (problem == null) {
                        inputClient = client
                        postInput("connected (var/lib/zendanix/gui/input.sock)", true)
                        return@launch
                    }
                }
                attempt++
                delay(INPUT_CONNECT_RETRY_MS)
            }
            postInput(problem ?: "the guest never created the socket", false)
        }
    }

    private fun disconnectInput() {
        val client = inputClient
        inputClient = null
        inputJob?.cancel()
        inputJob = null
        // Closing happens on the scope, not on the caller's thread.
        scope.launch { client?.disconnect() }
        postInput("not connected", false)
    }

    /**
     * Dropping the client sets inputConnected to false, so the supervisor loop reconnects within
     * INPUT_SUPERVISOR_PERIOD_MS while the session is live.
     */
    private fun onInputProblem(problem: String) {
        inputClient = null
        inputJob?.cancel()
        inputJob = null
        postInput(problem, false)
    }

    private fun clearFrameState() {
        latestFrame = null
        val old = synchronized(shmLock) {
            val previous = ring
            ring = null
            pendingBuffer = -1
            displayedBuffer = -1
            previous
        }
        releaseOut = null
        receivedFrames.set(0L)
        unmapLater(old)
        // The bump makes composition notice that the frame was cleared.
        frameSeq.incrementAndGet()
        mainHandler.post {
            framesReceived = 0
            lastFrameLine = null
        }
    }

    internal fun onSessionEndedUnexpectedly() {
        disconnectInput()
        closeListener()
        clearFrameState()
    }

    private fun postListener(text: String) {
        mainHandler.post { listenerStatus = text }
    }

    private fun postInput(text: String, connected: Boolean) {
        mainHandler.post {
            inputStatus = text
            inputConnected = connected
        }
    }

    private suspend fun withContextMain(block: () -> Unit) {
        withContext(Dispatchers.Main) { block() }
    }

    class FrameSnapshot(
        val width: Int,
        val height: Int,
        val pixels: ByteArray,
        val crc32: Long,
    )

    /** One shared-memory frame; [y0]..[y1] are the rows that changed. */
    class SharedFrame(
        val pixels: ByteBuffer,
        val width: Int,
        val height: Int,
        val y0: Int,
        val y1: Int,
        internal val token: Int,
        internal val owner: Any,
    )

    private class ShmRing(
        val setup: ShmFrameProtocol.Setup,
        val buffers: List<ByteBuffer>,
    )

    companion object {
        private const val COUNTER_POST_INTERVAL_NS = 250_000_000L
        private const val DOCK_POLL_MS = 120L
        private const val DOCK_REQUEST_PATH = "var/lib/zendanix/gui/dock-request"
        private const val INPUT_CONNECT_ATTEMPTS = 200
        private const val INPUT_CONNECT_RETRY_MS = 300L
        private const val INPUT_SUPERVISOR_PERIOD_MS = 2000L
        private const val LOG_TAIL_LINES = 8
        private const val PROCESS_POLL_MS = 3000L
        private const val PROCESS_RECORD_PATH = "var/lib/zendanix/gui/process-count"
        private const val STOP_DRAIN_RETRIES = 20
        private const val STOP_DRAIN_RETRY_MS = 150L
        private const val STOP_POLL_MS = 50L
        private const val WINDOW_POLL_MS = 500L

        @Volatile
        private var instance: DesktopSessionController? = null

        /** Opens the bridge listener on the frame socket file; Android's local socket on a device. */
        @Volatile
        var frameServerFactory: (File) -> FrameSocketServer = ::AndroidFrameSocketServer

        fun forContext(context: Context): DesktopSessionController =
            instance ?: synchronized(this) {
                // Double-checked creation with the application context, so the process-wide
                // instance never holds an Activity.
                instance ?: DesktopSessionController(context.applicationContext).also { instance = it }
            }
    }
}
