/*
 * Adapts SettingsViewModel.setIconSize into an (IconSize) -> Unit callback that forwards the size
 * unchanged.
 */
package app.zendanix

import app.zendanix.settings.IconSize

internal class SetIconSizeRef(private val viewModel: SettingsViewModel) :
    (IconSize) -> Unit {
    override fun invoke(size: IconSize) {
        viewModel.setIconSize(size)
    }
}
