/*
 * Renders the catalog card at one lazy-list index by reading shared Compose state and passing card
 * actions on to the terminal view model. invoke looks up the entry, then works out its installed
 * version, probe-failure, verifying and enabled flags from the held State objects. Reading them in
 * composition makes the card recompose when any of them changes.
 */
package app.zendanix.ui.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.zendanix.TerminalViewModel
import app.zendanix.packages.CliAppCatalogEntry
import app.zendanix.packages.PackageOperation
import app.zendanix.packages.packageOperationTargetsCard

internal class ExploreAppsItemContent(
    private val items: List<CliAppCatalogEntry>,
    private val terminalViewModel: TerminalViewModel,
    private val onOpenedSession: () -> Unit,
    private val installedVersions: MutableState<Map<String, String>>,
    private val probeError: MutableState<String?>,
    private val verifyingApp: State<String?>,
    private val packageBusy: State<Boolean>,
    private val operation: State<PackageOperation>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val installed = installedVersions.value[entry.packageName]
        // The card shows a probe failure only when no version is known for this package, so a
        // version recorded earlier still wins after a later probe error.
        val probeFailed =
            probeError.value != null && installedVersions.value[entry.packageName] == null
        // The card matches verifyingApp by entry name but matches the running operation by package
        // name.
        val isVerifying = verifyingApp.value == entry.name ||
            packageOperationTargetsCard(
                isPackageBusy = packageBusy.value,
                operation = operation.value,
                packageName = entry.packageName,
            )
        // Actions are disabled while any package operation is busy, not just one aimed at this
        // card.
        val actionsEnabled = !packageBusy.value
        CatalogAppCard(
            entry = entry,
            installedVersion = installed,
            probeFailed = probeFailed,
            isVerifying = isVerifying,
            actionsEnabled = actionsEnabled,
            onInstall = { terminalViewModel.installCatalogApp(entry) },
            onUninstall = { terminalViewModel.uninstallCatalogApp(entry) },
            onOpen = { terminalViewModel.openCatalogApp(entry) { onOpenedSession() } },
        )
    }
}
