/*
 * Adapts a flow of string triples into a flow of RecentFolder values, converting each item as it
 * arrives.
 */
package app.zendanix

import app.zendanix.files.RecentFolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecentFolderMapFlow(
    private val source: Flow<Triple<String, String, String>>,
) : Flow<RecentFolder> {
    override suspend fun collect(collector: FlowCollector<RecentFolder>) {
        // Every collect call collects the source again, with a fresh converting collector.
        source.collect(RecentFolderTripleCollector<RecentFolder>(collector))
    }
}
