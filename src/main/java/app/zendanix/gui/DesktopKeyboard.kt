package app.zendanix.gui

import android.view.KeyEvent
import app.zendanix.keyboard.KeyboardState
import app.zendanix.keyboard.ModifierKey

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

    /**
     * A handler that turns key events into guest key presses for [onKey]: Ctrl and Alt, held on the
     * hardware keyboard or on the deck ([keyboard]), are sent around the key as a chord. A key the
     * guest has no code for is left to normal dispatch.
     */
    fun createHandler(keyboard: KeyboardState, onKey: (GuestKey) -> Unit): (KeyEvent) -> Boolean {
        // The deck modifiers a key went down with, so its release lets them go again.
        val downWith = mutableMapOf<Int, Set<ModifierKey>>()
        // The modifier keys already sent down on their own: the chord does not send them again.
        val modifiersDown = mutableSetOf<Int>()
        return { event -> send(event, keyboard, downWith, modifiersDown, onKey) }
    }

    private fun send(
        event: KeyEvent,
        keyboard: KeyboardState,
        downWith: MutableMap<Int, Set<ModifierKey>>,
        modifiersDown: MutableSet<Int>,
        onKey: (GuestKey) -> Unit,
    ): Boolean {
        val pressed = event.action == KeyEvent.ACTION_DOWN
        if (DesktopKeyMap.isModifier(event.keyCode)) {
            if (pressed) modifiersDown += event.keyCode else modifiersDown -= event.keyCode
        }
        val ctrlDown = KeyEvent.KEYCODE_CTRL_LEFT in modifiersDown || KeyEvent.KEYCODE_CTRL_RIGHT in modifiersDown
        val altDown = KeyEvent.KEYCODE_ALT_LEFT in modifiersDown || KeyEvent.KEYCODE_ALT_RIGHT in modifiersDown
        val plainKey = DesktopKeyMap.evdev(event.keyCode) != null && !DesktopKeyMap.isModifier(event.keyCode)
        val held = when {
            !plainKey -> emptySet()
            pressed -> keyboard.consume().also { downWith[event.keyCode] = it }
            else -> downWith.remove(event.keyCode).orEmpty()
        }
        val keys = chord(
            event.keyCode,
            pressed,
            ctrl = (event.isCtrlPressed || ModifierKey.CTRL in held) && !ctrlDown,
            alt = (event.isAltPressed || ModifierKey.ALT in held) && !altDown,
        )
        keys.forEach(onKey)
        return keys.isNotEmpty()
    }

    /** Offers [event] to the handler; true when it took the event. */
    fun dispatch(event: KeyEvent): Boolean = current?.invoke(event) ?: false
}
