package app.zendanix.ui.files

/** Per-item key lambda over [items], captured by `items(items, key = ...)`. */
internal class SearchBodyItemsKey(
    private val key: (app.zendanix.files.FileSearch.SearchResult) -> Any,
    private val items: List<app.zendanix.files.FileSearch.SearchResult>,
) : (Int) -> Any {
    /**
     * Index must be within items; the key comes from that result.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
