/*
 * A content-type function that returns null for any item it is given.
 */
package app.zendanix.ui.apps

internal object ExploreAppsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
