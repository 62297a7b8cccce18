/*
 * Passes each enabled flag straight to the settings view model's setOnscreenKeyboardEnabled.
 */
package app.zendanix

internal class OnscreenKeyboardEnabledRef(private val viewModel: SettingsViewModel) :
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setOnscreenKeyboardEnabled(enabled)
    }
}
