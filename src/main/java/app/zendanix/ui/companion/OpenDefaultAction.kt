/*
 * No-argument function object that calls the view model's openDefault.
 */
package app.zendanix.ui.companion

import app.zendanix.companion.CompanionViewModel

internal class OpenDefaultAction(private val viewModel: CompanionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openDefault()
    }
}
