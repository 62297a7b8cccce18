package app.zendanix.widget.ssh

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import app.zendanix.runtime.RuntimeState
import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppSpec
import app.zendanix.widget.HomeApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * SSH widget app. It shows the saved hosts from the Linux guest's `~/.ssh/config`
 * and the live ssh client processes, read through [SshFiles].
 *
 * The lifecycle-aware polling loop refreshes while the widget host page is
 * resumed; snapshots are taken on Dispatchers.IO.
 */
object SshApp : HomeApplication() {
    const val ID = "ssh"

    private const val REFRESH_MS = 5_000L

    override val spec = HomeAppSpec(
        id = ID,
        name = "SSH",
        description = "Saved SSH hosts in the Linux guest's ~/.ssh/config and live ssh client processes",
    )

    @Composable
    override fun Content(context: HomeAppContext) {
        val state = remember { context.stateStore.forApp(ID) { SshState() } }
        val lifecycleOwner = LocalLifecycleOwner.current
        // The polling loop captures the application context, not the activity.
        val appContext = LocalContext.current.applicationContext

        // Keyed on runtimeState, so any change cancels the polling and restarts this effect. While
        // not READY, no snapshot is taken.
        LaunchedEffect(context.runtimeState) {
            if (context.runtimeState != RuntimeState.READY) {
                state.ui = SshUi.Unavailable
                return@LaunchedEffect
            }
            // One loop: poll immediately on entry, then every REFRESH_MS while
            // the lifecycle is at least RESUMED. A false emission stops the
            // inner loop, so the hidden page does not poll in the background.
            lifecycleOwner.lifecycle.currentStateFlow
                .map { it.isAtLeast(Lifecycle.State.RESUMED) }
                .distinctUntilChanged()
                .collectLatest { visible ->
                    if (!visible) return@collectLatest
                    while (true) {
                        // When the page leaves RESUMED, collectLatest cancels this loop inside the
                        // delay or the IO call, and that snapshot is never published.
                        val snapshot = withContext(Dispatchers.IO) { SshFiles.snapshot(appContext) }
                        state.ui = SshUi.Ready(snapshot)
                        delay(REFRESH_MS)
                    }
                }
        }

        // Until the first snapshot, hosts and processes are empty, so no detail page can open.
        val ready = state.ui as? SshUi.Ready
        val hosts = ready?.snapshot?.hosts.orEmpty()
        val processes = ready?.snapshot?.processes.orEmpty()
        // Hosts are matched by displayName, so on duplicates the first wins. If a refresh drops
        // the host, detailHost becomes null and the overview returns on its own.
        val detailHost = state.detailKey?.let { key -> hosts.firstOrNull { it.displayName == key } }

        // While a host's detail page is open, back returns to the overview.
        BackHandler(enabled = detailHost != null) { state.detailKey = null }

        BoxWithConstraints(Modifier.fillMaxSize()) {
            val layout = SshLayout.from(maxWidth, maxHeight)
            if (detailHost != null) {
                // Only processes whose target matches this host are shown beside it.
                val related = processes.filter { sshEntryMatchesTarget(detailHost, it.target) }
                SshDetail(
                    host = detailHost,
                    related = related,
                    roomy = layout == SshLayout.ROOMY,
                    onBack = { state.detailKey = null },
                    onOpenTerminal = { context.nav.openTerminal() },
                    onOpenLinuxShell = { context.nav.openLinuxShell() },
                )
            } else {
                SshOverview(
                    ui = state.ui,
                    layout = layout,
                    onOpenHost = { state.detailKey = it.displayName },
                    onOpenTerminal = { context.nav.openTerminal() },
                    onOpenLinuxShell = { context.nav.openLinuxShell() },
                    onOpenDiagnostics = { context.nav.openDiagnostics() },
                )
            }
        }
    }
}
