/*
 * Passes each card scale, null included, to the settings view model's setCardScaleOverride.
 */
package app.zendanix

internal class CardScaleOverrideRef(private val viewModel: SettingsViewModel) :
    (Float?) -> Unit {
    override fun invoke(scale: Float?) = viewModel.setCardScaleOverride(scale)
}
