/*
 * Forwards an id to HomeApplicationViewModel.select as a (String) -> Unit callback with no other
 * processing.
 */
package app.zendanix

import app.zendanix.widget.HomeApplicationViewModel

internal class SelectApplicationRef(
    private val viewModel: HomeApplicationViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.select(id)
    }
}
