/*
 * Forwards each pointer mode to the settings view model's setDesktopPointerMode, the same call
 * SettingsPointerModeRef makes.
 */
package app.zendanix

import app.zendanix.gui.DesktopPointerMode

internal class DesktopPointerModeRef(private val viewModel: SettingsViewModel) :
    (DesktopPointerMode) -> Unit {
    override fun invoke(mode: DesktopPointerMode) {
        viewModel.setDesktopPointerMode(mode)
    }
}
