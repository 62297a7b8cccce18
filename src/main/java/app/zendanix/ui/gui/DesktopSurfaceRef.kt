package app.zendanix.ui.gui

import android.view.Surface

/**
 * Mutable holder for the current [Surface], or null when none is attached.
 */
internal class DesktopSurfaceRef { var surface: Surface? = null }
