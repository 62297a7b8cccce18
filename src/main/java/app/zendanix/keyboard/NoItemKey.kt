package app.zendanix.keyboard

/** Default item content type: every item gets `null`. */
internal object NoItemKey : (Any) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(it: Any): Nothing? = null
}
