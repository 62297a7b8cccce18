package app.zendanix.ui.gui

import android.view.Surface

/**
 * Mutable one-slot holder for a [Surface].
 */
internal class SurfaceRef {
    /**
     * Null means nothing is held; assigning does not release the previous surface.
     */
    var surface: Surface? = null
}
