/*
 * Drives one Linux shell launch. It prepares binds and an optional provenance record off the main
 * thread and builds the guest command. It then spawns on the Main dispatcher and calls onReady
 * only when that spawn reports success.
 */
package app.zendanix

import android.app.Application
import app.zendanix.terminal.AgentLaunchRecords
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens one Debian shell tab; [onReady] fires once it is up. */
@Suppress("TooGenericExceptionCaught")
internal suspend fun TerminalViewModel.runLinuxShell(
	application: Application,
	onReady: () -> Unit,
) {
	try {
		val sysDataBinds = linuxShellSysDataBinds(application)
		val record = prepareShellRecord()
		val guestCommand =
			if (record != null) {
				listOf(
					"sh",
					"-c",
					AgentLaunchRecords.rootSnippet("/bin/bash", record.second),
				)
			} else {
				listOf("/bin/bash", "-l")
			}
		val ok =
			withContext(Dispatchers.Main) {
				launchLinuxShell(application, guestCommand, sysDataBinds, record)
			}
		if (ok) onReady()
	} catch (t: Throwable) {
		// Cancellation is rethrown so it still propagates to the coroutine instead of being
		// reported as a launch error.
		if (t is CancellationException) throw t
		_launchError.value = "Linux shell could not start: ${t.message ?: t.javaClass.simpleName}"
	}
}
