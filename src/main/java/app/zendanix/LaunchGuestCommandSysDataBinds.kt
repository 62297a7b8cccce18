package app.zendanix

import android.app.Application

import app.zendanix.terminal.TerminalSessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stages the guest `/sys`+`/data` bind specs for the launch session. */
internal suspend fun launchGuestCommandSysDataBinds(application: Application): List<String> =
    withContext(Dispatchers.IO) {
        // Session preparation runs on the IO dispatcher; its result becomes the launch spawn's
        // bind list.
        TerminalSessionManager.prepareLinuxSession(application)
    }
