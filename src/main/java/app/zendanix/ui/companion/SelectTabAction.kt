/*
 * Function object that passes a tab key on to the view model's selectTab.
 */
package app.zendanix.ui.companion

import app.zendanix.companion.CompanionViewModel

internal class SelectTabAction(private val viewModel: CompanionViewModel) : (String) -> Unit {
    override fun invoke(tab: String) {
        viewModel.selectTab(tab)
    }
}
