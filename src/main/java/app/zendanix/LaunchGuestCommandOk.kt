/*
 * Starts a login bash session that runs the launch chain, passing on the given origin, agent hint
 * and the launch record's host path. It then registers and selects the session, as the install
 * path does. A failure becomes a launch error message and returns false.
 */
package app.zendanix

import android.app.Application

import app.zendanix.terminal.AgentHint
import app.zendanix.terminal.SpawnOrigin
import app.zendanix.terminal.TerminalSessionManager

import kotlin.jvm.internal.Ref

/** Spawns the guest launch command and selects the new session. */
internal suspend fun launchGuestCommandOk(
    application: Application,
    chain: String,
    displayName: String,
    sysDataBinds: List<String>,
    origin: SpawnOrigin,
    agent: AgentHint,
    record: TerminalViewModel.LaunchChannel?,
    model: TerminalViewModel,
    newId: Ref.ObjectRef<Long?>,
): Boolean {
    return runCatching {
        // With a null record, launchRecordPath is null, so the spawn gets no record path.
        val session = TerminalSessionManager.spawnLinuxSession(
            application,
            command = listOf("/bin/bash", "-l", "-c", chain),
            title = displayName,
            sysDataBinds = sysDataBinds,
            origin = origin,
            agentHint = agent,
            launchRecordPath = record?.hostPath,
        )
        newId.element = session.id
        model.guestSessionIds += session.id
        model._selectedId.value = session.id
        true
    }.getOrElse { throwable ->
        model._launchError.value =
            "$displayName could not start: ${throwable.message ?: throwable.javaClass.simpleName}"
        false
    }
}
