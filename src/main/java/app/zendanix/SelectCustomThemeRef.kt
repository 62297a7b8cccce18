/*
 * Adapts SettingsViewModel.selectCustomTheme to a callback that passes the id on unchanged,
 * including null.
 */
package app.zendanix


internal class SelectCustomThemeRef(private val viewModel: SettingsViewModel) :
    (String?) -> Unit {
    override fun invoke(id: String?) {
        viewModel.selectCustomTheme(id)
    }
}
