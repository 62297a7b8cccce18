package app.zendanix.ui.terminal

internal object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, so no item gets an explicit key.
     */
    override fun invoke(item: Any?): Any? = null
}
