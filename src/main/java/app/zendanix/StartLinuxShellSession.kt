package app.zendanix

import android.app.Application
import app.zendanix.terminal.SpawnOrigin
import app.zendanix.terminal.TerminalSessionManager

/**
 * Spawns an in-app Linux terminal session and selects it.
 *
 * Returns `true` when a session was spawned and selected, `false` when the
 * spawn failed (the failure is then published to
 * [TerminalViewModel.launchError]). Called from [openLinuxShellAt] once its
 * IO-thread work has completed.
 *
 * [record] is the console-record pair from [prepareShellRecordChannel], or
 * `null` when none could be prepared.
 */
internal fun TerminalViewModel.startLinuxShellSession(
    application: Application,
    guestCommand: List<String>,
    binds: List<String>,
    record: Pair<String, String>?,
    directory: String,
): Boolean {
    return try {
        // recordTag is null when no record pair exists, which pairs with the plain login-shell
        // command.
        val session = TerminalSessionManager.spawnLinuxSession(
            application = application,
            command = guestCommand,
            title = "Debian",
            sysDataBinds = binds,
            origin = SpawnOrigin.FilesTerminal,
            launchRecordPath = record?.first,
            // The directory the guest shell starts in.
            initialCwd = directory,
        )
        // The id joins guestSessionIds before it is selected, so the selected session is tracked
        // as a guest session.
        guestSessionIds.add(session.id)
        _selectedId.value = session.id
        true
    } catch (failure: Throwable) {
        _launchError.value = "Linux shell could not start: ${failure.message ?: failure.javaClass.simpleName}"
        // False makes openLinuxShellAt skip onReady; the error above uses the same wording as its
        // own.
        false
    }
}
