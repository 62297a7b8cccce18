/*
 * Passes each query string, unaltered, to the files view model's search.
 */
package app.zendanix

internal class SearchRef(private val viewModel: FilesViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.search(query)
}
