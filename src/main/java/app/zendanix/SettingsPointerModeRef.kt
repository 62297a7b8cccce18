/*
 * Forwards each pointer mode to the settings view model's setDesktopPointerMode, exactly as
 * DesktopPointerModeRef does.
 */
package app.zendanix

import app.zendanix.gui.DesktopPointerMode

internal class SettingsPointerModeRef(private val viewModel: SettingsViewModel) :
    (DesktopPointerMode) -> Unit {
    override fun invoke(mode: DesktopPointerMode) {
        viewModel.setDesktopPointerMode(mode)
    }
}
