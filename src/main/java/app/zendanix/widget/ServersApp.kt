package app.zendanix.widget

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import app.zendanix.runtime.RuntimeState
import app.zendanix.widget.probe.ServerProbe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Servers: dev endpoints found inside the Linux guest, shown as an overview plus a detail pane
 * with a link into the companion.
 *
 * Scanning only runs while the screen is RESUMED, and a full probe only happens when the probe
 * decides the current process-id set calls for one.
 */
object ServersApp : HomeApplication() {
    private const val REFRESH_MS = 5_000L

    override val spec = HomeAppSpec("servers", "Servers", "Dev servers in the Linux guest — verified live endpoints")

    @Composable
    override fun Content(context: HomeAppContext) {
        val state = remember { context.stateStore.forApp("servers") { ServersState() } }
        val lifecycleOwner = LocalLifecycleOwner.current
        val runtimeState = context.runtimeState

        // Foreground-gated scan loop: cheap pid-set peek first, full probe only when it is warranted.
        LaunchedEffect(runtimeState) {
            // Keyed on the runtime state only, so recompositions with a new context don't restart the loop.
            if (context.runtimeState != RuntimeState.READY) {
                // No scan loop starts. The effect reruns only when runtimeState changes.
                state.ui = ServersUi.Unavailable
                return@LaunchedEffect
            }
            val probe = state.probe
            lifecycleOwner.lifecycle.currentStateFlow
                .map { it.isAtLeast(Lifecycle.State.RESUMED) }
                .distinctUntilChanged()
                .collectLatest { resumed ->
                    if (!resumed) return@collectLatest
                    // collectLatest cancels this loop when the screen leaves RESUMED, and delay is
                    // where that cancellation takes effect; coming back to RESUMED starts a fresh
                    // loop.
                    while (true) {
                        // When the probe declines a full scan, state.ui keeps its last value.
                        if (probe.shouldFullScan(probe.peekPidSet())) {
                            // The full probe runs on the IO dispatcher, off the main thread.
                            val fresh = withContext(Dispatchers.IO) { probe.snapshot() }
                            // An empty but working probe still yields Ready with no servers.
                            // ProbeUnavailable needs both no processes seen and no table path.
                            state.ui = if (!probe.lastScanSawProcesses && !probe.tablePathAvailable) {
                                ServersUi.ProbeUnavailable
                            } else {
                                ServersUi.Ready(fresh)
                            }
                        }
                        // Between every peek, whether or not a full scan ran, 5 s pass.
                        delay(REFRESH_MS)
                    }
                }
        }

        val ui = state.ui
        val servers = (ui as? ServersUi.Ready)?.servers ?: emptyList()
        // The detail pane is resolved by port against the latest scan. If that port disappears,
        // detail becomes null and the overview shows, while detailPort stays set.
        val detail = state.detailPort?.let { p -> servers.firstOrNull { it.port == p } }
        BackHandler(enabled = detail != null) { state.detailPort = null }

        BoxWithConstraints(Modifier.fillMaxSize()) {
            val layout = ServersLayout.from(maxWidth.value, maxHeight.value)
            when {
                detail != null -> ServersDetail(
                    server = detail,
                    roomy = layout == ServersLayout.ROOMY,
                    onBack = { state.detailPort = null },
                    onOpenShell = { context.nav.openTerminal() },
                    onOpenOnScreen = {
                        context.nav.openCompanion(ServerProbe.companionUrl(detail.port))
                    },
                )
                else -> ServersOverview(
                    ui = ui,
                    servers = servers,
                    layout = layout,
                    onOpen = { state.detailPort = it.port },
                    onOpenShell = { context.nav.openTerminal() },
                    onOpenLinuxShell = { context.nav.openLinuxShell() },
                    onOpenDiagnostics = { context.nav.openDiagnostics() },
                )
            }
        }
    }
}
