/*
 * Forwards a column count to SettingsViewModel.setIconColumnCount without checking its range.
 */
package app.zendanix


internal class SetIconColumnCountRef(private val viewModel: SettingsViewModel) :
    (Int) -> Unit {
    override fun invoke(count: Int) {
        viewModel.setIconColumnCount(count)
    }
}
