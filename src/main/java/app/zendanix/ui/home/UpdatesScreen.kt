/*
 * Shows the widget catalog and the installed widgets and plugins. It drives installs, removals and
 * plugin consent through `HomeApplicationViewModel`. Five flows from the view model are collected
 * with the lifecycle, and a catalog fetch starts when the screen enters composition. The catalog
 * state decides which note shows and whether install buttons and Refresh are offered, and it
 * supplies the last install result. A non-null consent prompt opens a dialog over the page until
 * it is accepted or declined.
 */
package app.zendanix.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.ui.system.MidnightBanner
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.SettingsGroup
import app.zendanix.ui.system.SettingsRowDivider
import app.zendanix.widget.HomeApplicationViewModel
import app.zendanix.widget.IconAction

/**
 * The Updates screen (the root's "updates" screen, from Home applications → Discover): its
 * Discover section lists the widget catalog with install, shows each install's result or refusal,
 * asks for plugin consent, and lists the installed widgets and plugins with remove.
 */
@Composable
fun UpdatesScreen(viewModel: HomeApplicationViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val catalog by viewModel.catalog.collectAsStateWithLifecycle()
    val consent by viewModel.pluginConsent.collectAsStateWithLifecycle()
    // This is the only flow given an initial value. Here `collectAsStateWithLifecycle()` without
    // one needs a `StateFlow`, so `installedManifests` is a plain flow, and the list reads as
    // empty until it first emits.
    val manifests by viewModel.installedManifests.collectAsStateWithLifecycle(emptyList())
    val plugins by viewModel.installedPlugins.collectAsStateWithLifecycle()
    val failures by viewModel.pluginFailureReasons.collectAsStateWithLifecycle()
    // Keyed on `Unit`, this runs once each time the screen enters composition, so coming back to
    // Updates fetches the catalog again.
    LaunchedEffect(Unit) { viewModel.fetchCatalog() }

    MidnightPageScaffold(title = "Updates", onBack = onBack, modifier = modifier) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
            SettingsGroup("Discover") {
                // Only the first matching branch shows. An error outranks loading, and a refetch
                // while entries already exist shows no note and keeps the old entries listed.
                when {
                    catalog.error != null -> MidnightNote(catalog.error.orEmpty(), Modifier.padding(vertical = 12.dp))
                    catalog.fetching && catalog.entries.isEmpty() -> MidnightNote("Loading the catalog…", Modifier.padding(vertical = 12.dp))
                    catalog.entries.isEmpty() -> MidnightNote("The catalog is empty.", Modifier.padding(vertical = 12.dp))
                }
                // Entries are listed even when an error note is shown above them.
                catalog.entries.forEachIndexed { index, entry ->
                    if (index > 0) SettingsRowDivider()
                    StoreRow(entry.name, "${entry.version} · ${entry.summary}") {
                        // While any install is in progress (`installingId` not null), every row
                        // hides its install icon, so this screen starts only one install at a
                        // time.
                        if (catalog.installingId == null) IconAction(Icons.Outlined.Download, "Install ${entry.name}", { viewModel.install(entry) })
                    }
                }
            }
            // The result of the last install, or the reason it was refused, stays as a banner
            // until the view model clears `lastResult`.
            catalog.lastResult?.let { MidnightBanner(it, Modifier.padding(16.dp)) }
            // Refresh is disabled while a fetch is running, so taps cannot stack fetches.
            MidnightQuietButton("Refresh", viewModel::fetchCatalog, Modifier.padding(horizontal = 16.dp), enabled = !catalog.fetching)
            // The group shows when either list has items. Widgets and plugins are both removed by
            // id through the same `removeInstalled`.
            if (manifests.isNotEmpty() || plugins.isNotEmpty()) {
                SettingsGroup("Installed") {
                    manifests.forEach { manifest ->
                        StoreRow(manifest.name, manifest.version) {
                            IconAction(Icons.Outlined.Close, "Remove ${manifest.name}", { viewModel.removeInstalled(manifest.id) }, tint = HomeTokens.danger)
                        }
                    }
                    plugins.forEach { plugin ->
                        StoreRow(plugin.name, failures[plugin.id] ?: "${plugin.version} · plugin") {
                            IconAction(Icons.Outlined.Close, "Remove ${plugin.name}", { viewModel.removeInstalled(plugin.id) }, tint = HomeTokens.danger)
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn after the scaffold, so it sits over the page. Tapping outside or
    // pressing back counts as declining, the same as the Decline button.
    consent?.let { prompt ->
        AlertDialog(
            onDismissRequest = viewModel::declinePluginConsent,
            title = { Text("Install a plugin?") },
            text = { Text(prompt.dialogMessage) },
            confirmButton = { TextButton(onClick = viewModel::acceptPluginConsent) { Text("Install") } },
            dismissButton = { TextButton(onClick = viewModel::declinePluginConsent) { Text("Decline") } },
        )
    }
}

/**
 * Unlike `AppRow` in the Home applications screen, the subtitle has no line limit, so long
 * summaries and failure reasons wrap in full.
 */
@Composable
private fun StoreRow(title: String, subtitle: String, actions: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = HomeTokens.textPrimary, fontSize = 15.sp)
            Text(subtitle, color = HomeTokens.textDim, fontSize = 12.sp)
        }
        actions()
    }
}
