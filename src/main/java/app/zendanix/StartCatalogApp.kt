/*
 * Launches a catalog entry as a guest session. Its command is wrapped by guestLaunchChain and run
 * under a bash login shell, tagged with the entry id and an agent hint from launch metadata. Any
 * throwable becomes an error that names the entry.
 */
package app.zendanix

import android.app.Application
import app.zendanix.apps.guestLaunchChain
import app.zendanix.packages.CliAppCatalogEntry
import app.zendanix.terminal.AgentHint
import app.zendanix.terminal.AgentMatchedBy
import app.zendanix.terminal.SpawnOrigin
import app.zendanix.terminal.TerminalSessionManager
import kotlin.jvm.internal.Ref

/** Spawns one catalog app session, stores its id in [newId] and selects it. False on a caught failure. */
@Suppress("TooGenericExceptionCaught")
internal fun TerminalViewModel.startCatalogApp(
	newId: Ref.ObjectRef<Long>,
	application: Application,
	entry: CliAppCatalogEntry,
	sysDataBinds: List<String>,
): Boolean {
	return try {
		val session =
			TerminalSessionManager.spawnLinuxSession(
				application = application,
				command =
					listOf("/bin/bash", "-l", "-c", guestLaunchChain(entry.launchCommand, "/bin/bash")),
				title = entry.name,
				sysDataBinds = sysDataBinds,
				origin = SpawnOrigin.CatalogApp(entry.id),
				agentHint =
					AgentHint(
						displayName = entry.name,
						command = entry.launchCommand.joinToString(" "),
						matchedBy = AgentMatchedBy.LAUNCH_METADATA,
					),
			)
		// The id is written through the Ref so the caller gets it alongside the Boolean; it is
		// then tracked and selected.
		newId.element = session.id
		guestSessionIds.add(newId.element)
		_selectedId.value = newId.element
		true
	} catch (t: Throwable) {
		_launchError.value = "${entry.name} could not start: ${t.message ?: t.javaClass.simpleName}"
		false
	}
}
