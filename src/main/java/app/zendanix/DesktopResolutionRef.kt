/*
 * Holds the settings view model and forwards each chosen desktop resolution to
 * setDesktopResolution.
 */
package app.zendanix

import app.zendanix.gui.DesktopResolution

internal class DesktopResolutionRef(private val viewModel: SettingsViewModel) :
    (DesktopResolution) -> Unit {
    override fun invoke(resolution: DesktopResolution) {
        viewModel.setDesktopResolution(resolution)
    }
}
