package app.zendanix

import android.app.Application

import app.zendanix.terminal.TerminalSessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stages the guest `/sys`+`/data` bind specs for the install session. */
internal suspend fun installCommandAppSysDataBinds(application: Application): List<String> =
    withContext(Dispatchers.IO) {
        // Session preparation runs on the IO dispatcher, off the caller's thread; its result
        // becomes the spawn's bind list.
        TerminalSessionManager.prepareLinuxSession(application)
    }
