package app.zendanix

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zendanix.apps.CommandApp
import app.zendanix.apps.ToolInstallSpec
import app.zendanix.apps.guestCustomCommandChain
import app.zendanix.apps.guestLaunchChain
import app.zendanix.apps.guestLaunchChainWithRecords
import app.zendanix.apps.probeName
import app.zendanix.commercial.GateText
import app.zendanix.launchers.CustomTool
import app.zendanix.packages.CliAppCatalogEntry
import app.zendanix.packages.PackageGateway
import app.zendanix.packages.PackageOperation
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeState
import app.zendanix.terminal.AgentHint
import app.zendanix.terminal.AgentMatchedBy
import app.zendanix.terminal.SpawnOrigin
import app.zendanix.terminal.TerminalSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * The terminal screen's state: the sessions, the selected tab and the launch-error banner, and
 * the entries that open sessions. The bodies of those entries are the root-package functions
 * ([runLinuxShell], [openLinuxShellAt], ...).
 */
class TerminalViewModel(application: Application) : AndroidViewModel(application) {
    /** A per-launch record: where the host reads it and where the guest writes it. */
    data class LaunchChannel(val hostPath: String?, val guestPath: String)

    val sessions: StateFlow<List<TerminalSessionManager.SessionEntry>> = TerminalSessionManager.sessions

    internal val _selectedId = MutableStateFlow<Long?>(null)
    val selectedId: StateFlow<Long?> = _selectedId.asStateFlow()

    internal val _launchError = MutableStateFlow<String?>(null)
    /** Why the last session could not start; null when there is nothing to show. */
    val launchError: StateFlow<String?> = _launchError.asStateFlow()

    /** Ids of the sessions this model started inside the guest. */
    internal val guestSessionIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    fun select(id: Long) {
        if (TerminalSessionManager.session(id) != null) _selectedId.value = id
    }

    /** Ends session [id]; when it was selected, the last remaining tab is selected. */
    fun closeSession(id: Long) {
        TerminalSessionManager.close(id)
        guestSessionIds.remove(id)
        if (_selectedId.value == id) _selectedId.value = sessions.value.lastOrNull()?.id
    }

    fun dismissLaunchError() {
        _launchError.value = null
    }

    /** Reports a start failure on the launch-error banner. */
    fun safeFailure(message: String) {
        _launchError.value = message
    }

    /**
     * Makes sure there is a terminal to show: selects an open session, or opens a Debian shell
     * when there is none and the runtime is ready; [onReady] runs once that session is selected.
     * False when there is nothing to show (the launch-error banner then tells the runtime's state).
     */
    fun openTerminal(onReady: () -> Unit = {}): Boolean {
        val open = sessions.value
        if (open.isNotEmpty()) {
            if (open.none { it.id == _selectedId.value }) _selectedId.value = open.last().id
            onReady()
            return true
        }
        val state = RuntimeManager.refresh(getApplication())
        if (state != RuntimeState.READY) {
            // Nothing to show yet: the banner tells the runtime's state instead, until it is READY.
            val notice = GateText.runtimeLine(state, RuntimeManager.lastEvent.value).text
            safeFailure(notice)
            viewModelScope.launch {
                RuntimeManager.state.first { it == RuntimeState.READY }
                _launchError.compareAndSet(notice, null)
            }
            return false
        }
        openLinuxShell(onReady)
        return true
    }

    /** Types [text] into the selected session, without Enter. */
    fun typeIntoTerminal(text: String) {
        val id = _selectedId.value ?: return
        TerminalSessionManager.session(id)?.terminal?.write(text)
    }

    /** Opens a Debian shell tab; [onReady] runs once it is up. */
    fun openLinuxShell(onReady: () -> Unit) {
        viewModelScope.launch { runLinuxShell(getApplication(), onReady) }
    }

    /** Opens a Debian shell tab in guest folder [directory]; [onReady] runs once it is up. */
    fun openLinuxShellAt(directory: String, onReady: () -> Unit) {
        viewModelScope.launch { openLinuxShellAt(onReady, getApplication(), directory) }
    }

    /**
     * A launch record for a Debian shell: the host path (handed to the session) and the guest
     * path (written by the guest). Null when the rootfs is not there. Blocks on file access.
     */
    fun prepareShellRecordChannel(): Pair<String, String>? =
        newRecord("shell")

    /** A launch record for an app started by [command]; null when the rootfs is not there. */
    suspend fun prepareLaunchChannel(command: String): LaunchChannel? = withContext(Dispatchers.IO) {
        newRecord(command.substringAfterLast('/'))?.let { (host, guest) -> LaunchChannel(host, guest) }
    }

    private val _packageOperation = MutableStateFlow<PackageOperation>(PackageOperation.Idle)
    /** The catalog package install or removal under way, if any. */
    val packageOperation: StateFlow<PackageOperation> = _packageOperation.asStateFlow()

    /** Installs [entry]'s Debian package; a failure shows on the banner. */
    fun installCatalogApp(entry: CliAppCatalogEntry) =
        runPackageOperation(PackageOperation.Installing(entry.packageName), "Installing ${entry.name}") {
            PackageGateway.install(entry.packageName)
        }

    /** Removes [entry]'s Debian package; a failure shows on the banner. */
    fun uninstallCatalogApp(entry: CliAppCatalogEntry) =
        runPackageOperation(PackageOperation.Uninstalling(entry.packageName), "Removing ${entry.name}") {
            PackageGateway.uninstall(entry.packageName)
        }

    private fun runPackageOperation(
        operation: PackageOperation,
        label: String,
        run: suspend () -> app.zendanix.packages.PackageResult,
    ) {
        if (_packageOperation.value != PackageOperation.Idle) return
        _packageOperation.value = operation
        viewModelScope.launch {
            try {
                val result = run()
                if (!result.success) {
                    val why = result.error ?: result.stderr.trim().lineSequence().lastOrNull()
                        ?: "exit code ${result.exitCode}"
                    safeFailure("$label failed: $why")
                }
            } catch (t: Throwable) {
                safeFailure("$label failed: ${t.message ?: t.javaClass.simpleName}")
            } finally {
                _packageOperation.value = PackageOperation.Idle
            }
        }
    }

    /** Opens catalog app [entry] in a new tab; [onOpened] runs once it is up. */
    fun openCatalogApp(entry: CliAppCatalogEntry, onOpened: () -> Unit) {
        viewModelScope.launch {
            try {
                val sysDataBinds = catalogSysDataBinds(getApplication())
                val newId = Ref.ObjectRef<Long>()
                if (withContext(Dispatchers.Main) { startCatalogApp(newId, getApplication(), entry, sysDataBinds) }) {
                    onOpened()
                }
            } catch (t: Throwable) {
                _launchError.value = "${entry.name} could not start: ${t.message ?: t.javaClass.simpleName}"
            }
        }
    }

    /** Installs command app [app] in a visible tab from [spec]; [onReady] runs once it is up. */
    fun installCommandApp(app: CommandApp, spec: ToolInstallSpec, onReady: () -> Unit) {
        viewModelScope.launch {
            installCommandApp(app, spec.command, spec.script, spec.attribution, getApplication(), onReady)
        }
    }

    /**
     * Launches command app [app] in a new tab, with a launch record when the rootfs can take one;
     * [onReady] runs once it is up.
     */
    fun launchCommandApp(app: CommandApp, onReady: () -> Unit) {
        viewModelScope.launch {
            try {
                launchGuestCommandExecPath(app.probeName())
                    ?: error("${app.probeName()} is not installed in the Linux environment")
                val sysDataBinds = launchGuestCommandSysDataBinds(getApplication())
                val record = launchGuestCommandRecord(this@TerminalViewModel, app.launchCommand)
                val chain = record?.let { guestLaunchChainWithRecords(app.launchCommand, "/bin/bash", it.guestPath) }
                    ?: guestLaunchChain(app.launchCommand, "/bin/bash")
                val agent = AgentHint(app.displayName, app.probeName(), AgentMatchedBy.LAUNCH_METADATA)
                val newId = Ref.ObjectRef<Long?>()
                val ok = withContext(Dispatchers.Main) {
                    launchGuestCommandOk(
                        getApplication(), chain, app.displayName, sysDataBinds,
                        SpawnOrigin.CommandApp(app.id), agent, record, this@TerminalViewModel, newId,
                    )
                }
                if (ok) onReady()
            } catch (t: Throwable) {
                safeFailure("${app.displayName} could not start: ${t.message ?: t.javaClass.simpleName}")
            }
        }
    }

    /** Runs custom tool [tool]'s command in a new tab, then a login shell; [onReady] runs once it is up. */
    fun launchCustomTool(tool: CustomTool, onReady: () -> Unit) {
        viewModelScope.launch {
            try {
                val sysDataBinds = launchGuestCommandSysDataBinds(getApplication())
                val agent = AgentHint(tool.name, tool.command, AgentMatchedBy.LAUNCH_METADATA)
                val newId = Ref.ObjectRef<Long?>()
                val ok = withContext(Dispatchers.Main) {
                    launchGuestCommandOk(
                        getApplication(), guestCustomCommandChain(tool.command, "/bin/bash"), tool.name, sysDataBinds,
                        SpawnOrigin.CustomTool(tool.id), agent, null, this@TerminalViewModel, newId,
                    )
                }
                if (ok) onReady()
            } catch (t: Throwable) {
                safeFailure("${tool.name} could not start: ${t.message ?: t.javaClass.simpleName}")
            }
        }
    }

    private fun newRecord(tag: String): Pair<String, String>? {
        val rootfs = RuntimeManager.storage(getApplication()).rootfsDir
        if (!rootfs.isDirectory) return null
        val name = tag.replace(Regex("[^A-Za-z0-9._-]"), "_") + "-" + UUID.randomUUID() + ".record"
        val guest = "$RECORD_DIR/$name"
        val host = File(rootfs, guest.trimStart('/'))
        if (!(host.parentFile?.let { it.isDirectory || it.mkdirs() } ?: false)) return null
        return host.absolutePath to guest
    }

    private companion object {
        const val RECORD_DIR = "/run/zendanix/launch"
    }
}
