/*
 * Passes each enabled flag straight to the settings view model's setCompanionsEnabled.
 */
package app.zendanix

internal class CompanionsEnabledRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setCompanionsEnabled(enabled)
    }
}
