/*
 * Emits each received explorer state downstream as an area id and path pair, keeping nulls for the
 * receiver to handle.
 */
package app.zendanix

import app.zendanix.files.AreaId
import app.zendanix.files.AreaPath
import app.zendanix.files.ExplorerCore

import kotlinx.coroutines.flow.FlowCollector

internal class RecentFolderMapCollector(
    private val collector: FlowCollector<Pair<AreaId?, AreaPath?>>,
) : FlowCollector<ExplorerCore.State> {
    override suspend fun emit(value: ExplorerCore.State) {
        collector.emit(value.areaId to value.path)
    }
}
