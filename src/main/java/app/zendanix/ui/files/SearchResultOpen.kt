/*
 * Binds one search result to the open callback, which gives a no-argument action that opens that
 * result.
 */
package app.zendanix.ui.files

import app.zendanix.files.FileSearch

internal class SearchResultOpen(
    private val onOpenResult: (FileSearch.SearchResult) -> Unit,
    private val result: FileSearch.SearchResult,
) : () -> Unit {
    override fun invoke() {
        onOpenResult(result)
    }
}
