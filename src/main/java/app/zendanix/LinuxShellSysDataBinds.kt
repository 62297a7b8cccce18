/*
 * Moves Linux session preparation onto the IO dispatcher and returns the bind list that
 * runLinuxShell passes to the spawn.
 */
package app.zendanix

import android.app.Application
import app.zendanix.terminal.TerminalSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun linuxShellSysDataBinds(application: Application): List<String> =
	withContext(Dispatchers.IO) {
		TerminalSessionManager.prepareLinuxSession(application)
	}
