/*
 * A key function that ignores its argument and always returns null.
 */
package app.zendanix.ui.files

internal object NoItemKey : (Any?) -> Any? by { null }
