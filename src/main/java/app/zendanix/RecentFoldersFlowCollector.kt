package app.zendanix

import app.zendanix.files.BookmarkStore
import app.zendanix.files.RecentFolder

class RecentFoldersFlowCollector(private val downstream: kotlinx.coroutines.flow.FlowCollector<List<RecentFolder>>) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    /**
     * Upstream values must be Strings; a null or other type makes this cast throw.
     */
    override suspend fun emit(value: Any?) { downstream.emit(BookmarkStore.deserialize(value as String)) }
}
