/*
 * Adapts SettingsViewModel.deleteCustomTheme into a (String) -> Unit callback taking a theme id.
 */
package app.zendanix


internal class DeleteCustomThemeRef(private val viewModel: SettingsViewModel) :
    (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.deleteCustomTheme(id)
    }
}
