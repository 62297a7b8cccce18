/*
 * Adapts SettingsViewModel.setAppearanceMotion into an (AppearanceMotion) -> Unit callback that
 * forwards the chosen value unchanged.
 */
package app.zendanix

import app.zendanix.settings.AppearanceMotion

internal class SetAppearanceMotionRef(private val viewModel: SettingsViewModel) :
    (AppearanceMotion) -> Unit {
    override fun invoke(motion: AppearanceMotion) {
        viewModel.setAppearanceMotion(motion)
    }
}
