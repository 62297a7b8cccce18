/*
 * Adapts CompanionViewModel.openCompanion into a (String) -> Unit callback that passes defId
 * straight through.
 */
package app.zendanix

import app.zendanix.companion.CompanionViewModel

internal class OpenCompanionRef(
    private val viewModel: CompanionViewModel,
) : (String) -> Unit {
    override fun invoke(defId: String) {
        viewModel.openCompanion(defId)
    }
}
