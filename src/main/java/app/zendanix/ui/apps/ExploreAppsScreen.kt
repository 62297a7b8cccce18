/*
 * Shows the catalog screen and keeps its installed versions in step with the view model's package
 * operations. Local states hold the probed names, the version map, the probe error, the app being
 * verified and the target of the last operation. An effect keyed on the operation records the
 * target while an install or removal runs, then probes again once the operation returns to Idle.
 * Rows are built lazily from those states, and banners for probe and launch errors sit above the
 * list.
 */
package app.zendanix.ui.apps

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.TerminalViewModel
import app.zendanix.packages.CliAppCatalog
import app.zendanix.packages.PackageOperation
import app.zendanix.ui.system.MidnightBanner
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.theme.TerminalTheme

/**
 * Explore apps: the catalog of Debian command-line tools, each installed, removed or opened in a
 * terminal tab through apt in the Linux environment. Installed versions are read again after each
 * operation; failures show on top.
 */
@Composable
fun ExploreAppsScreen(
    terminalViewModel: TerminalViewModel,
    onBack: () -> Unit,
    onOpenedSession: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val items = CliAppCatalog.entries
    val probeNames = remember { mutableStateOf(emptySet<String>()) }
    val installedVersions = remember { mutableStateOf(emptyMap<String, String>()) }
    val probeError = remember { mutableStateOf<String?>(null) }
    val verifyingApp = remember { mutableStateOf<String?>(null) }
    val operation = terminalViewModel.packageOperation.collectAsStateWithLifecycle()
    // Recomputed only when the operation changes, so readers see true for as long as the operation
    // is anything other than Idle.
    val packageBusy = remember { derivedStateOf { operation.value != PackageOperation.Idle } }
    val launchError by terminalViewModel.launchError.collectAsStateWithLifecycle()
    val lastTarget = remember { mutableStateOf<String?>(null) }

    // Each new operation value cancels the running block and starts again with the branch for that
    // value; entering the screen while Idle probes once with no target.
    LaunchedEffect(operation.value) {
        when (val op = operation.value) {
            is PackageOperation.Installing -> lastTarget.value = op.packageName
            is PackageOperation.Uninstalling -> lastTarget.value = op.packageName
            PackageOperation.Idle -> {
                // The card of the package just installed or removed spins until its version is read.
                verifyingApp.value = items.firstOrNull { it.packageName == lastTarget.value }?.name
                refreshInstalledApps(probeNames, installedVersions, probeError)
                verifyingApp.value = null
                lastTarget.value = null
            }
        }
    }

    val itemContent = ExploreAppsItemContent(
        items, terminalViewModel, onOpenedSession, installedVersions, probeError, verifyingApp, packageBusy, operation,
    )
    MidnightPageScaffold(title = "Explore apps", onBack = onBack, modifier = modifier) {
        probeError.value?.let { MidnightBanner(it, isError = true) }
        launchError?.let { message ->
            MidnightBanner(message, isError = true)
            TextButton(onClick = { terminalViewModel.dismissLaunchError() }) { Text("Dismiss", color = TerminalTheme.accent) }
        }
        LazyColumn {
            // Row keys come from each entry's id, so a row keeps its remembered state when the
            // list shifts.
            items(
                count = items.size,
                key = ExploreAppsKeyIndex({ it.id }, items),
                contentType = ExploreAppsContentTypeIndex(ExploreAppsNullContentType, items),
            ) { index -> itemContent.invoke(this, index) }
        }
    }
}
