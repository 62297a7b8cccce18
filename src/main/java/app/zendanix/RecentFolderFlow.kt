/*
 * Adapts a flow of explorer states into a flow of area id and path pairs.
 */
package app.zendanix

import app.zendanix.files.AreaId
import app.zendanix.files.AreaPath
import app.zendanix.files.ExplorerCore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecentFolderFlow(
    private val flow: Flow<ExplorerCore.State>,
) : Flow<Pair<AreaId?, AreaPath?>> {
    override suspend fun collect(collector: FlowCollector<Pair<AreaId?, AreaPath?>>) {
        // Every collect starts a new collection of the source flow, and collectors share no state.
        flow.collect(RecentFolderMapCollector(collector))
    }
}
