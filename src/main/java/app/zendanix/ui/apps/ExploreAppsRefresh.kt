/*
 * A suspending entry point that passes the same three mutable states unchanged to
 * refreshInstalled.
 */
package app.zendanix.ui.apps

import androidx.compose.runtime.MutableState

internal suspend fun refreshInstalledApps(
    probeNames: MutableState<Set<String>>,
    installedVersions: MutableState<Map<String, String>>,
    probeError: MutableState<String?>,
) {
    refreshInstalled(probeNames, installedVersions, probeError)
}
