/*
 * Adds one id to the saved home list. It runs as a suspend block that takes a scope but never uses
 * it.
 */
package app.zendanix.widget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class AddHomeApplication(
    private val id: String,
    private val viewModel: HomeApplicationViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The id must be known to HomeApplications.byId or appear in the current first value of
        // either install list. Any other id returns without writing.
        if (HomeApplications.byId(id) == null &&
            viewModel.installStore.installed.first().none { it.id == id } &&
            viewModel.installStore.installedPlugins.first().none { it.id == id }
        ) return
        // An id already present, or a full list, leaves the repository unchanged.
        val cur = viewModel.homeAppIds.value
        // The home screen holds at most 12 applications.
        if (id !in cur && cur.size < 12) viewModel.repository.setHomeAppIds(cur + id)
    }
}
