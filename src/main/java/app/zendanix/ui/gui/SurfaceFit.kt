package app.zendanix.ui.gui

import androidx.compose.ui.unit.IntSize

/** Pure helper — true iff both dims are positive. */
internal fun fitsSurface(size: IntSize): Boolean = size.width > 0 && size.height > 0
