package app.zendanix

import app.zendanix.files.BookmarkStore
import app.zendanix.files.RecentFolder

class RecentFoldersFlowCollector(private val downstream: kotlinx.coroutines.flow.FlowCollector<List<RecentFolder>>) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    /**
     * Upstream values are the stored record, a String or null when there are no bookmarks yet.
     */
    override suspend fun emit(value: Any?) { downstream.emit(BookmarkStore.deserialize(value as String?)) }
}
