/*
 * Maps a grid index to a content type by applying contentType to the app at that index in items.
 */
package app.zendanix.ui.gui

import app.zendanix.gui.DesktopApp

internal class DesktopAppDrawerContentTypeAt(
  private val contentType: (DesktopApp) -> Any?,
  private val items: List<DesktopApp>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
