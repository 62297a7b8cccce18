package app.zendanix

import android.app.Application
import app.zendanix.terminal.TerminalSessionManager

/**
 * The bind list the proot launch needs, prepared by
 * [TerminalSessionManager.prepareLinuxSession]. Called off the main thread
 * from [openLinuxShellAt].
 */
internal fun prepareLinuxSessionBinds(application: Application): List<String> =
    TerminalSessionManager.prepareLinuxSession(application)
