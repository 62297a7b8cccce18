package app.zendanix.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.zendanix.diagnostics.Breadcrumbs
import app.zendanix.widget.external.PluginGuard
import kotlinx.coroutines.awaitCancellation

/**
 * Marks a plugin as on-screen while its UI is composed, for Breadcrumbs and [PluginGuard].
 * `repeatOnLifecycle(STARTED)` keeps the plugin marked only while the host lifecycle is started,
 * and clears the mark again when it stops or the composable leaves.
 */
@Composable
internal fun PluginPresence(pluginId: String) {
    val owner = LocalLifecycleOwner.current
    // Keyed on the plugin id and lifecycle owner, so a change to either cancels the old block
    // (running its cleanup) and starts a fresh one.
    LaunchedEffect(pluginId, owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            Breadcrumbs.activePlugin = pluginId
            Breadcrumbs.note("plugin '$pluginId' on screen")
            PluginGuard.markActive(pluginId)
            try {
                // Suspends until the lifecycle drops below STARTED or the effect leaves, and the
                // finally block runs in both cases.
                awaitCancellation()
            } finally {
                // Cleared only if still ours, so another plugin that has since taken the slot is
                // not wiped out.
                if (Breadcrumbs.activePlugin == pluginId) Breadcrumbs.activePlugin = null
                Breadcrumbs.note("plugin '$pluginId' off screen")
                PluginGuard.clearActive(pluginId)
            }
        }
    }
}
