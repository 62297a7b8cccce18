/*
 * Draws one catalog entry as a card and fills the installed-version state that such cards read.
 * The card holds no state of its own: the caller passes the installed version, whether the probe
 * failed, whether a check is running and whether actions are allowed, and receives the three
 * button callbacks. refreshInstalled writes into three caller-owned states, so every reader of
 * those states recomposes when a probe ends.
 */
package app.zendanix.ui.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zendanix.installedCatalogVersions
import app.zendanix.packages.CliAppCatalog
import app.zendanix.packages.CliAppCatalogEntry
import app.zendanix.packages.PackageProbeException
import app.zendanix.ui.system.MidnightCard
import app.zendanix.ui.system.MidnightFilledButton
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.theme.TerminalTheme

/**
 * One catalog app: name, category, description, the installed version (or why it is unknown),
 * a spinner while it is being installed, removed or checked, and Install, or Open and Uninstall.
 */
@Composable
internal fun CatalogAppCard(
    entry: CliAppCatalogEntry,
    installedVersion: String?,
    probeFailed: Boolean,
    isVerifying: Boolean,
    actionsEnabled: Boolean,
    onInstall: () -> Unit,
    onUninstall: () -> Unit,
    onOpen: () -> Unit,
) {
    MidnightCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(entry.name, color = TerminalTheme.textPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(entry.category, color = TerminalTheme.textDim, style = MaterialTheme.typography.labelSmall)
        }
        Text(entry.description, color = TerminalTheme.textDim, modifier = Modifier.padding(horizontal = 16.dp))
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                when {
                    // A known version is checked first, so the card keeps showing it even when
                    // probeFailed is also true.
                    installedVersion != null -> "Installed · $installedVersion"
                    probeFailed -> "Could not check"
                    else -> "Not installed"
                },
                color = TerminalTheme.textDim,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // The spinner sits beside the buttons and does not disable them; only actionsEnabled
            // does.
            if (isVerifying) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            // The choice of buttons rests on installedVersion alone, so an entry whose check
            // failed and has no version still offers Install.
            if (installedVersion != null) {
                MidnightQuietButton("Uninstall", onUninstall, enabled = actionsEnabled, danger = true)
                MidnightFilledButton("Open", onOpen, enabled = actionsEnabled)
            } else {
                MidnightFilledButton("Install", onInstall, enabled = actionsEnabled)
            }
        }
    }
}

/** Reads the catalog's installed versions; a failed probe leaves its reason in [probeError]. */
internal suspend fun refreshInstalled(
    probeNames: MutableState<Set<String>>,
    installedVersions: MutableState<Map<String, String>>,
    probeError: MutableState<String?>,
) {
    // Set before probing, so it lists the whole catalog even when the probe below throws.
    probeNames.value = CliAppCatalog.entries.map { it.packageName }.toSet()
    try {
        // Only PackageProbeException is caught; on that failure installedVersions keeps its
        // previous map, and any other exception reaches the caller.
        installedVersions.value = installedCatalogVersions()
        probeError.value = null
    } catch (e: PackageProbeException) {
        probeError.value = "Could not check installed apps: ${e.reason}"
    }
}
