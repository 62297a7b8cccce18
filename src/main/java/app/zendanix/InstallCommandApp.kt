package app.zendanix

import android.app.Application

import app.zendanix.apps.CommandApp
import app.zendanix.apps.guestInstallChain
import app.zendanix.apps.guestInstallScriptChain

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs [app] into the Linux guest through a visible login-bash terminal session.
 *
 * Exactly one of [installLine] / [installScript] must be non-null: a line is wrapped by
 * [guestInstallChain], a script by [guestInstallScriptChain]. Once the session has been
 * spawned and selected, [onReady] runs. Failures are reported through
 * [TerminalViewModel.safeFailure].
 */
internal suspend fun TerminalViewModel.installCommandApp(
    app: CommandApp,
    installLine: String?,
    installScript: String?,
    attribution: String?,
    application: Application,
    onReady: () -> Unit,
) {
    // This catches failures from bind staging and from missing install input, and reports them
    // through safeFailure.
    runCatching {
        val sysDataBinds = installCommandAppSysDataBinds(application)
        // If both inputs are set, the line wins. If neither is set, error() throws and is reported
        // like any other start failure.
        val chain = when {
            installLine != null ->
                guestInstallChain(
                    app.displayName,
                    installLine,
                    "/bin/bash",
                    attribution,
                )
            installScript != null ->
                guestInstallScriptChain(
                    app.displayName,
                    installScript,
                    "/bin/bash",
                    attribution,
                )
            else -> error("installCommandApp: exactly one of line/script is required")
        }
        // The session is spawned on the main dispatcher.
        val newId = Ref.ObjectRef<Long?>()
        // A false result means the spawn already reported its own error, so nothing else is
        // reported here.
        if (
            withContext(Dispatchers.Main) {
                installCommandAppOk(application, chain, app, sysDataBinds, model = this@installCommandApp, newId)
            }
        ) {
            // onReady runs only after a successful spawn that recorded the new session id.
            newId.element?.let { onReady() }
        }
    }.onFailure { throwable ->
        safeFailure(
            "Installing ${app.displayName} could not start: " +
                "${throwable.message ?: throwable.javaClass.simpleName}"
        )
    }
}
