/*
 * Passes each chosen FileSearch.SearchResult unchanged to the files view model's openSearchResult.
 */
package app.zendanix

import app.zendanix.files.FileSearch

internal class OpenSearchResultRef(private val viewModel: FilesViewModel) :
    (FileSearch.SearchResult) -> Unit {
    override fun invoke(result: FileSearch.SearchResult) = viewModel.openSearchResult(result)
}
