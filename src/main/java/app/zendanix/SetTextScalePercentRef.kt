/*
 * Forwards a percent value to SettingsViewModel.setTextScalePercent without checking its range.
 */
package app.zendanix


internal class SetTextScalePercentRef(private val viewModel: SettingsViewModel) :
    (Int) -> Unit {
    override fun invoke(percent: Int) {
        viewModel.setTextScalePercent(percent)
    }
}
