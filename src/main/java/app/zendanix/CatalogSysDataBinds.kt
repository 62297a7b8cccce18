/*
 * Runs Linux session preparation on the IO dispatcher, off the caller's thread, and returns the
 * resulting bind list.
 */
package app.zendanix

import android.app.Application
import app.zendanix.terminal.TerminalSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun catalogSysDataBinds(application: Application): List<String> =
	withContext(Dispatchers.IO) {
		TerminalSessionManager.prepareLinuxSession(application)
	}
