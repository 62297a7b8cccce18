/*
 * Maps a grid index to a span by applying span, with the caller's span scope, to the app at that
 * index in items.
 */
package app.zendanix.ui.gui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import app.zendanix.gui.DesktopApp

internal class DesktopAppDrawerSpanAt(
  private val span: (LazyGridItemSpanScope, DesktopApp) -> GridItemSpan,
  private val items: List<DesktopApp>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
