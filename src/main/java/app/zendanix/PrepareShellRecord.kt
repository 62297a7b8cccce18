package app.zendanix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates a per-launch provenance record for the Linux shell, or null. */
internal suspend fun TerminalViewModel.prepareShellRecord(): Pair<String, String>? =
	withContext(Dispatchers.IO) { prepareShellRecordChannel() }
