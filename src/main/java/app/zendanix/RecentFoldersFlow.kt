/*
 * Turns an untyped upstream flow into recent-folder lists: each collect wraps its collector in
 * RecentFoldersFlowCollector, which converts every value.
 */
package app.zendanix

import app.zendanix.files.RecentFolder

import kotlinx.coroutines.flow.Flow

class RecentFoldersFlow(private val upstream: kotlinx.coroutines.flow.Flow<Any?>) : Flow<List<RecentFolder>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<RecentFolder>>) { upstream.collect(RecentFoldersFlowCollector(collector)) }
}
