/*
 * Receives string triples from an upstream flow, rebuilds each as a RecentFolder with
 * RecentFolderStore.deserialize, and forwards it to the wrapped collector.
 */
package app.zendanix

import app.zendanix.files.RecentFolder
import app.zendanix.files.RecentFolderStore
import kotlinx.coroutines.flow.FlowCollector

internal class RecentFolderTripleCollector<T>(
    private val collector: FlowCollector<RecentFolder>,
) : FlowCollector<Triple<String, String, String>> {
    override suspend fun emit(value: Triple<String, String, String>) {
        // The three components go in triple order, and this emit suspends until downstream accepts
        // the value.
        collector.emit(
            RecentFolderStore.deserialize(
                value.component1(),
                value.component2(),
                value.component3(),
            ),
        )
    }
}
