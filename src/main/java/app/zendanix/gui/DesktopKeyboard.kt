package app.zendanix.gui

import android.view.KeyEvent

/**
 * The Linux desktop's key handler, set while the desktop screen shows. The activity offers it
 * every key event first ([dispatch]); the on-screen keyboard sends to it while it is set.
 */
object DesktopKeyboard {
    private var current: ((KeyEvent) -> Boolean)? = null

    /** The handler in force, or null when no desktop takes keys. */
    val handler: ((KeyEvent) -> Boolean)?
        get() = current

    fun setHandler(handler: ((KeyEvent) -> Boolean)?) {
        current = handler
    }

    /** Offers [event] to the handler; true when it took the event. */
    fun dispatch(event: KeyEvent): Boolean = current?.invoke(event) ?: false
}
