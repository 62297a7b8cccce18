package app.zendanix

import app.zendanix.companion.CompanionViewModel

/**
 * This is a plain reference, not an adapted one, because openCompanion already returns Unit.
 */
internal class OpenCompanionRef(
    private val viewModel: CompanionViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.openCompanion(p1)
    }
}
