/*
 * Draws the grid cell for index by taking that app from items and handing it, rootfs and a lambda
 * calling onLaunch with it to AppTile.
 */
package app.zendanix.ui.gui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import app.zendanix.gui.DesktopApp
import java.io.File

@Composable
internal fun LazyGridItemScope.DesktopAppDrawerItem(
    index: Int,
    items: List<DesktopApp>,
    rootfs: File,
    onLaunch: (DesktopApp) -> Unit,
) {
    val app = items[index]
    AppTile(app, rootfs) { onLaunch(app) }
}
