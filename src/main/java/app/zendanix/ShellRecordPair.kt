package app.zendanix

/**
 * The console-record pair for an upcoming Linux (`/bin/bash`) session, or
 * `null` when it cannot be prepared.
 *
 * Delegates to [TerminalViewModel.prepareShellRecordChannel]. Called on
 * [kotlinx.coroutines.Dispatchers.IO] from [openLinuxShellAt].
 */
internal fun TerminalViewModel.shellRecordPair(): Pair<String, String>? =
    prepareShellRecordChannel()
