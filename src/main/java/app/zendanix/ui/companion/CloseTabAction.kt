/*
 * Function object that passes a tab key on to the view model's closeTab.
 */
package app.zendanix.ui.companion

import app.zendanix.companion.CompanionViewModel

internal class CloseTabAction(private val viewModel: CompanionViewModel) : (String) -> Unit {
    override fun invoke(tab: String) {
        viewModel.closeTab(tab)
    }
}
