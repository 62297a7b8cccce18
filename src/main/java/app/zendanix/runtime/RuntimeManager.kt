package app.zendanix.runtime

import android.content.Context
import app.zendanix.bridge.HostBridge
import app.zendanix.commercial.RuntimeAutoInstall
import app.zendanix.media.HwEncodeServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The process-wide state of the guest runtime. Install and remove run through
 * [RuntimeCrashGuard], so a failure ends in FAILED or REPAIR_REQUIRED with a
 * [RuntimeInstallEvent.Failed] instead of a crash; only one of them runs at a time.
 */
object RuntimeManager {
    private val _state = MutableStateFlow(RuntimeState.NOT_INSTALLED)
    val state: StateFlow<RuntimeState> = _state.asStateFlow()

    private val _lastEvent = MutableStateFlow<RuntimeInstallEvent?>(null)
    /** The latest progress or failure event (the first-run screen shows it). */
    val lastEvent: StateFlow<RuntimeInstallEvent?> = _lastEvent.asStateFlow()

    /**
     * The rootfs this process installs: [RuntimePin.spec] (the pinned registry blob). A run may
     * point it at another server with the size and sha256 of the blob served there; the checks
     * stay in force.
     */
    @Volatile
    var spec: RuntimeInstaller.RootfsSpec = RuntimePin.spec

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val operation = Mutex()
    @Volatile private var running: Job? = null

    /** The application context, once [init] (or any call taking a context) has run. */
    @Volatile
    var appContext: Context? = null
        private set

    /** Called once per process: remembers the application and reads the state from disk. */
    fun init(context: Context): RuntimeState = refresh(context)

    fun storage(context: Context): RuntimeStorage {
        val app = context.applicationContext
        if (appContext == null) appContext = app
        return RuntimeStorage(app.noBackupFilesDir)
    }

    /** Reads the state from disk, unless an install or remove is under way. */
    fun refresh(context: Context): RuntimeState {
        appContext = context.applicationContext
        if (operation.isLocked) return _state.value
        val storage = storage(context)
        val next = when {
            storage.isInstalled -> RuntimeState.READY
            // A rootfs without the marker is a half-finished install or remove.
            storage.rootfsDir.exists() -> RuntimeState.REPAIR_REQUIRED
            !RuntimePin.deviceSupported() -> RuntimeState.UNSUPPORTED_ABI
            _state.value == RuntimeState.FAILED -> RuntimeState.FAILED
            else -> RuntimeState.NOT_INSTALLED
        }
        _state.value = next
        return next
    }

    /** Starts the install when [RuntimeAutoInstall] says so; true when it started. */
    fun autoInstall(context: Context): Boolean {
        val current = refresh(context)
        if (!RuntimeAutoInstall.shouldStart(current, RuntimePin.deviceSupported())) return false
        install(context)
        return true
    }

    /** Starts an install of [spec] in the background (no-op while one is running). */
    fun install(context: Context): Job = launchOnce { installNow(context) }

    /** Removes the rootfs, then installs it again. */
    fun repair(context: Context): Job = launchOnce {
        removeNow(context)
        if (_state.value == RuntimeState.NOT_INSTALLED) installNow(context)
    }

    /** Starts removing the rootfs in the background. */
    fun remove(context: Context): Job = launchOnce { removeNow(context) }

    /** Installs [spec]; returns when it is READY, FAILED or UNSUPPORTED_ABI. */
    suspend fun installNow(context: Context, spec: RuntimeInstaller.RootfsSpec = this.spec) {
        val storage = storage(context)
        operation.withLock {
            if (!RuntimePin.deviceSupported()) {
                _state.value = RuntimeState.UNSUPPORTED_ABI
                return
            }
            _lastEvent.value = null
            RuntimeCrashGuard.install(
                storage = storage,
                installer = RuntimeInstaller(storage),
                spec = spec,
                onEvent = { _lastEvent.value = it },
                onState = { _state.value = it },
                forceState = { _state.value = it },
            )
        }
    }

    suspend fun removeNow(context: Context) {
        val storage = storage(context)
        operation.withLock {
            _lastEvent.value = null
            HostBridge.stop()
            HwEncodeServer.stop()
            RuntimeCrashGuard.remove(
                storage = storage,
                onEvent = { _lastEvent.value = it },
                onState = { _state.value = it },
                forceState = { _state.value = it },
            )
        }
    }

    private fun launchOnce(block: suspend () -> Unit): Job {
        running?.takeIf { it.isActive }?.let { return it }
        return scope.launch { block() }.also { running = it }
    }
}
