package app.zendanix

import android.app.Application
import app.zendanix.terminal.AgentLaunchRecords
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the in-app Linux terminal tab and reports readiness through [onReady].
 *
 * The session binds ([prepareLinuxSessionBinds]) and the console-record pair
 * ([shellRecordPair]) are prepared on [Dispatchers.IO]. The session is then
 * spawned on the main thread ([startLinuxShellSession]), and [onReady] fires
 * only once it opened. Any failure along the way is published to
 * [TerminalViewModel.launchError].
 */
internal suspend fun TerminalViewModel.openLinuxShellAt(
    onReady: () -> Unit,
    application: Application,
    directory: String,
) {
    try {
        val binds = withContext(Dispatchers.IO) {
            prepareLinuxSessionBinds(application)
        }
        val record = withContext(Dispatchers.IO) { shellRecordPair() }
        val guestCommand = if (record != null) {
            // The pair's second element goes into the guest command; its first becomes the
            // session's record tag.
            listOf("sh", "-c", AgentLaunchRecords.rootSnippet("/bin/bash", record.second))
        } else {
            // No record pair available → fall back to a plain login shell.
            listOf("/bin/bash", "-l")
        }
        // startLinuxShellSession returns false only after publishing its own error, so onReady is
        // skipped without a second message.
        if (withContext(Dispatchers.Main) { startLinuxShellSession(application, guestCommand, binds, record, directory) }) {
            onReady()
        }
    } catch (failure: Throwable) {
        if (failure is CancellationException) throw failure
        // Covers both IO preparations; a null message falls back to the exception's class name.
        _launchError.value = "Linux shell could not start: ${failure.message ?: failure.javaClass.simpleName}"
    }
}
