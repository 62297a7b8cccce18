/*
 * Forwards a string id to LauncherViewModel.hideFromHome as a (String) -> Unit callback.
 */
package app.zendanix

import app.zendanix.launchers.LauncherViewModel

internal class HideFromHomeRef(
    private val viewModel: LauncherViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.hideFromHome(id)
    }
}
