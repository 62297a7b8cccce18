package app.zendanix.ui.gui

import app.zendanix.gui.DesktopApp
import app.zendanix.gui.DesktopApps
import app.zendanix.gui.DesktopSessionController

/** Scans the desktop rootfs for installed desktop apps. */
internal suspend fun scanDesktopApps(desktop: DesktopSessionController): List<DesktopApp> =
    DesktopApps.scan(desktop.rootfs)
