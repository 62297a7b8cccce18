package app.zendanix.keyboard

import android.view.View
import android.webkit.WebView

/**
 * Where on-screen keys go: the focused companion WebView when one has focus, otherwise the
 * terminal view. The terminal screen sets [terminalTarget]; a companion WebView sets [webTarget]
 * when it gains focus and clears it when it is destroyed.
 */
object KeyboardInputRouter {
    /** The terminal view of the selected session, while the terminal screen shows it. */
    var terminalTarget: View? = null

    /** The companion WebView that last gained focus. */
    var webTarget: WebView? = null

    private var webFocusCallback: (() -> Unit)? = null

    /** Called when a companion WebView gains focus. */
    val onWebFocusGained: (() -> Unit)?
        get() = webFocusCallback

    fun setOnWebFocusGained(callback: (() -> Unit)?) {
        webFocusCallback = callback
    }

    /** The current key target: the web target while it holds focus, else the terminal view. */
    fun resolve(): View? = webTarget?.takeIf { it.hasFocus() } ?: terminalTarget
}
