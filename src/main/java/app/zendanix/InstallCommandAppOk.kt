/*
 * Starts a login bash session that runs the install chain and selects it. On success the new
 * session id goes into the caller's holder, the model's guest session set and the selected id, and
 * true is returned. Any spawn failure is caught and written to the model's launch error, and false
 * is returned.
 */
package app.zendanix

import android.app.Application

import app.zendanix.apps.CommandApp
import app.zendanix.terminal.SpawnOrigin
import app.zendanix.terminal.TerminalSessionManager

import kotlin.jvm.internal.Ref

/** Spawns the guest install session for [app] and selects it. */
internal suspend fun installCommandAppOk(
    application: Application,
    chain: String,
    app: CommandApp,
    sysDataBinds: List<String>,
    model: TerminalViewModel,
    newId: Ref.ObjectRef<Long?>,
): Boolean {
    return try {
        val session = TerminalSessionManager.spawnLinuxSession(
            application,
            command = listOf("/bin/bash", "-l", "-c", chain),
            title = "Install ${app.displayName}",
            sysDataBinds = sysDataBinds,
            origin = SpawnOrigin.CommandApp(appId = app.id),
            agentHint = null,
            launchRecordPath = null,
        )
        // The caller calls onReady only when this returns true and this id is set.
        newId.element = session.id
        model.guestSessionIds += session.id
        model._selectedId.value = session.id
        true
    } catch (throwable: Throwable) {
        model._launchError.value =
            "Installing ${app.displayName} could not start: ${throwable.message ?: throwable.javaClass.simpleName}"
        false
    }
}
