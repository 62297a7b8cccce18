package app.zendanix.ui.files

/** Per-item content-type lambda over [items], captured by `items(items, contentType = ...)`. */
internal class SearchBodyItemsContentType(
    private val contentType: (app.zendanix.files.FileSearch.SearchResult) -> Any?,
    private val items: List<app.zendanix.files.FileSearch.SearchResult>,
) : (Int) -> Any? {
    /**
     * Looks up by index, so it must stay in step with items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
