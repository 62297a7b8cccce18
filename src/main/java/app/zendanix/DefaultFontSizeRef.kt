/*
 * Passes each font size, unchecked, to the settings view model's setDefaultFontSize.
 */
package app.zendanix

internal class DefaultFontSizeRef(private val viewModel: SettingsViewModel) : (Int) -> Unit {
    override fun invoke(size: Int) {
        viewModel.setDefaultFontSize(size)
    }
}
