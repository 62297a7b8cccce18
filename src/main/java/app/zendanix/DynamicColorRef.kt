/*
 * Passes each dynamic color flag to the settings view model's setDynamicColor.
 */
package app.zendanix

internal class DynamicColorRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDynamicColor(enabled)
    }
}
