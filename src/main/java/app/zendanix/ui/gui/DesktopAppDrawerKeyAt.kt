/*
 * Maps a grid index to the key function's result for items[index].
 */
package app.zendanix.ui.gui

import app.zendanix.gui.DesktopApp

internal class DesktopAppDrawerKeyAt(
  private val key: (DesktopApp) -> Any,
  private val items: List<DesktopApp>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
