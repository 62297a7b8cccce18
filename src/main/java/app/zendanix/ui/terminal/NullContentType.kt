package app.zendanix.ui.terminal

internal object NullContentType : (Any?) -> Any? {
    /**
     * Always null, so every item shares the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
