package app.zendanix.ui.files

/** Default content-type lambda for the search results list: returns `null` for every item. */
internal object SearchBodyItemsNullContentType : (Any?) -> Any? {
    /**
     * Same null type for every item, so any row can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}
