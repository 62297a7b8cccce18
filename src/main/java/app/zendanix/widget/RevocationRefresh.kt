/*
 * A suspend block that asks the view model's revocation store to refresh. It ignores its scope.
 */
package app.zendanix.widget

import kotlinx.coroutines.CoroutineScope

private class RevocationRefresh(
    private val viewModel: HomeApplicationViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.revocationStore.refresh()
    }
}
