/*
 * Spawns a guest shell session from a prepared command and bind list, then tracks its id in
 * guestSessionIds and makes it the selected tab. Any throwable becomes a launch error message and
 * a false result.
 */
package app.zendanix

import android.app.Application
import app.zendanix.terminal.SpawnOrigin
import app.zendanix.terminal.TerminalSessionManager

/** Spawns the Linux shell session and selects it. Returns false if the spawn fails. */
@Suppress("TooGenericExceptionCaught")
internal fun TerminalViewModel.launchLinuxShell(
	application: Application,
	guestCommand: List<String>,
	sysDataBinds: List<String>,
	record: Pair<String, String>?,
): Boolean =
	try {
		// Only the record's first element reaches the spawn, as the launch record path; it is null
		// when no record was prepared.
		val session =
			TerminalSessionManager.spawnLinuxSession(
				application = application,
				command = guestCommand,
				title = "Debian",
				sysDataBinds = sysDataBinds,
				origin = SpawnOrigin.LinuxShell,
				launchRecordPath = record?.first,
			)
		guestSessionIds.add(session.id)
		_selectedId.value = session.id
		true
	} catch (t: Throwable) {
		// Uses the class name when the exception has no message, so the error still names the
		// failure.
		_launchError.value = "Linux shell could not start: ${t.message ?: t.javaClass.simpleName}"
		false
	}
