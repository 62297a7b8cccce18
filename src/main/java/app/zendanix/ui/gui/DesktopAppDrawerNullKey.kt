/*
 * A function that ignores its argument and always returns null.
 */
package app.zendanix.ui.gui

internal class DesktopAppDrawerNullKey : (Any) -> Any? {
  override fun invoke(unused: Any): Any? = null
}
