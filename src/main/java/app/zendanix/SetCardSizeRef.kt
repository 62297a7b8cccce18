/*
 * Adapts SettingsViewModel.setCardSize into a (CardSize) -> Unit callback that forwards the size
 * unchanged.
 */
package app.zendanix

import app.zendanix.settings.CardSize

internal class SetCardSizeRef(private val viewModel: SettingsViewModel) :
    (CardSize) -> Unit {
    override fun invoke(size: CardSize) {
        viewModel.setCardSize(size)
    }
}
