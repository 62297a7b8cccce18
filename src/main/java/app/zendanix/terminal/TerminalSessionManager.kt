package app.zendanix.terminal

import android.app.Application
import android.content.Context
import app.zendanix.bridge.HostBridge
import app.zendanix.media.HwEncodeGuestTools
import app.zendanix.media.HwEncodeServer
import app.zendanix.packages.PackageGateway
import app.zendanix.runtime.GuestEngines
import app.zendanix.runtime.GuestSysDataCompat
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeProcessLauncher
import app.zendanix.runtime.RuntimeState
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * The process-wide registry of terminal sessions: each runs a guest command on its own
 * pseudo-terminal, inside the rootfs through the guest launcher.
 */
object TerminalSessionManager {
    /** One terminal session as tabs, notifications and the service see it. */
    data class SessionEntry(
        val id: Long,
        val displayLabel: String,
        val origin: SpawnOrigin,
        /** What the spawner said the session runs, if it said. */
        val agentHint: AgentHint?,
        /** The launcher identity of what the session runs; null for plain shells. */
        val identity: LaunchIdentity?,
        /** Host path of the session's launch record, when one was handed out. */
        val launchRecordPath: String?,
        val isFinished: Boolean,
        /** The session's process and screen. */
        val terminal: TerminalSession,
    )

    private const val COLUMNS = 80
    private const val ROWS = 24

    private val nextId = AtomicLong(1)
    private val _sessions = MutableStateFlow<List<SessionEntry>>(emptyList())
    val sessions: StateFlow<List<SessionEntry>> = _sessions.asStateFlow()

    /** Told the id of a session whose screen changed; called on the session's reader thread. */
    @Volatile
    var onScreenUpdateListener: ((Long) -> Unit)? = null

    @Volatile
    private var appContext: Context? = null

    fun session(id: Long): SessionEntry? = _sessions.value.firstOrNull { it.id == id }

    /**
     * Makes the covers for the guest's `/sys` and `/data` and returns their bind specs. Blocks;
     * call off the main thread.
     */
    fun prepareLinuxSession(application: Application): List<String> =
        GuestSysDataCompat.prepare(RuntimeManager.storage(application)).binds

    /**
     * Starts [command] inside the guest on a new pseudo-terminal and adds it to [sessions].
     * Throws when the runtime is not ready or the launcher cannot start.
     */
    fun spawnLinuxSession(
        application: Application,
        command: List<String>,
        title: String,
        sysDataBinds: List<String>,
        origin: SpawnOrigin,
        agentHint: AgentHint? = null,
        launchRecordPath: String? = null,
        initialCwd: String? = null,
    ): SessionEntry {
        appContext = application.applicationContext
        val state = RuntimeManager.refresh(application)
        check(state == RuntimeState.READY) { "the Linux environment is not READY (state: $state)" }
        val storage = RuntimeManager.storage(application)
        // The guest comes up here: its network shims and their mailbox, and the hardware-encode service
        // with its guest tools, live as long as its rootfs.
        HostBridge.start(storage.rootfsDir)
        HwEncodeServer.start(storage.rootfsDir)
        HwEncodeGuestTools.install(storage.rootfsDir) { application.assets.open(it) }
        val spec = RuntimeProcessLauncher.buildSessionSpec(
            nativeLibraryDir = application.applicationInfo.nativeLibraryDir,
            rootfsDir = storage.rootfsDir,
            filesDir = ShellEnvironment.homeDir(application),
            prootTmpDir = File(application.cacheDir, "proot-tmp"),
            guestCommand = command,
            packageCacheDir = PackageGateway.packageCacheDir(storage),
            sysDataBinds = sysDataBinds,
            initialCwd = initialCwd,
            engine = GuestEngines.select(application),
        )
        val environment = spec.environment.associate { it.substringBefore('=') to it.substringAfter('=') }
        val id = nextId.getAndIncrement()
        val terminal = TerminalSession(
            (listOf(spec.executable) + spec.arguments.drop(1)).toTypedArray(),
            spec.workingDirectory,
            environment,
            COLUMNS,
            ROWS,
            Client(id),
        )
        terminal.mSessionName = title
        val entry = SessionEntry(
            id = id,
            displayLabel = title,
            origin = origin,
            agentHint = agentHint,
            identity = LaunchIdentity.of(origin, agentHint),
            launchRecordPath = launchRecordPath,
            isFinished = false,
            terminal = terminal,
        )
        _sessions.update { it + entry }
        syncService()
        return entry
    }

    /** Types [text] and Enter into session [id]; false when it is gone or has ended. */
    fun sendLine(sessionId: Long, text: String): Boolean {
        val entry = session(sessionId) ?: return false
        if (entry.isFinished || !entry.terminal.isRunning) return false
        entry.terminal.write(text + "\r")
        return true
    }

    /** Ends session [id]'s process and drops it from [sessions]. */
    fun close(id: Long) {
        val entry = session(id) ?: return
        _sessions.update { list -> list.filterNot { it.id == id } }
        entry.terminal.finishIfRunning()
        syncService()
    }

    /** The foreground service runs while a session is live; it is told of every change. */
    private fun syncService() {
        appContext?.let { context -> runCatching { TerminalService.syncWithSessionState(context) } }
    }

    private class Client(private val id: Long) : TerminalSessionClient {
        override fun onTextChanged(session: TerminalSession) {
            onScreenUpdateListener?.invoke(id)
        }

        override fun onSessionFinished(session: TerminalSession) {
            _sessions.update { list -> list.map { if (it.id == id) it.copy(isFinished = true) else it } }
            onScreenUpdateListener?.invoke(id)
            syncService()
            }
    }
}
