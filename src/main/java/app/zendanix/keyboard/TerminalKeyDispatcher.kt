/*
 * Sends each key action to one target after reading the held modifiers once: the desktop handler
 * first, then a focused WebView, then the terminal session. Key-event targets get synthetic down
 * and up KeyEvents carrying meta flags. The terminal gets xterm-style strings instead: characters
 * as control codes with an ESC prefix for Alt, a few editing keys directly, and cursor and
 * function keys as CSI sequences with a modifier parameter.
 */
package app.zendanix.keyboard

import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.webkit.WebView
import app.zendanix.gui.DesktopKeyboard
import com.termux.view.TerminalView

/**
 * Turns the deck's key actions into input for the active target, applying the modifiers held in
 * [keyboardState] (a ONE_SHOT modifier is used up by the key it applies to):
 * - the Linux desktop, while its key handler is set ([DesktopKeyboard]), as key events;
 * - a focused companion WebView ([KeyboardInputRouter]), as key events;
 * - otherwise the selected terminal session, as the bytes a terminal sends, through
 *   [sessionInput]: by default the session shown in the router's terminal view.
 */
class TerminalKeyDispatcher(
    private val keyboardState: KeyboardState,
    private val sessionInput: (String) -> Unit = { text ->
        (KeyboardInputRouter.terminalTarget as? TerminalView)?.currentSession?.write(text)
    },
) {
    // Modifiers are consumed before a target is chosen, so a ONE_SHOT modifier is spent on
    // whichever target takes the key.
    fun press(action: KeyAction) {
        // Typed text (alt keys, pastes) goes out as it is and leaves the modifiers for the next key.
        val mods = if (action is KeyAction.Typed) emptySet() else keyboardState.consume()
        val ctrl = ModifierKey.CTRL in mods
        val alt = ModifierKey.ALT in mods
        val shift = ModifierKey.SHIFT in mods
        // The desktop check comes first, so keys go to the desktop even while a terminal or
        // WebView is registered; dispatch's result is ignored.
        if (DesktopKeyboard.handler != null) {
            keyEvents(action, ctrl, alt, shift).forEach { DesktopKeyboard.dispatch(it) }
            return
        }
        val target = KeyboardInputRouter.resolve()
        // Only a WebView gets key events here; any other view falls through to the byte encoding.
        if (target is WebView) {
            keyEvents(action, ctrl, alt, shift).forEach { target.dispatchKeyEvent(it) }
            return
        }
        // A Chord's own modifiers are ORed with the held ones. For Text, Shift picks the shifted
        // character, else the uppercase form: '1' gives '!', and ',' stays ','.
        val bytes = when (action) {
            is KeyAction.Code -> codeBytes(action.keyCode, ctrl, alt, shift)
            is KeyAction.Chord ->
                codeBytes(action.keyCode, ctrl || action.ctrl, alt || action.alt, shift || action.shift)
            is KeyAction.Text -> charBytes(if (shift) action.shifted ?: action.c.uppercaseChar() else action.c, ctrl, alt)
            is KeyAction.Typed -> if (action.enter) action.text + "\r" else action.text
        }
        // An unknown key (null) or empty text sends nothing.
        if (!bytes.isNullOrEmpty()) sessionInput(bytes)
    }

    private fun charBytes(c: Char, ctrl: Boolean, alt: Boolean): String {
        // Ctrl on a character with no control form sends the character unchanged. Ctrl+Alt+'c'
        // gives ESC then 0x03.
        val base = if (ctrl) controlChar(c)?.toString() ?: c.toString() else c.toString()
        return if (alt) ESC + base else base
    }

    // Letters of either case map to 1 to 26, so 'a' and 'A' both give 1; unlisted characters give
    // null.
    private fun controlChar(c: Char): Char? = when (c) {
        in 'a'..'z' -> (c - 'a' + 1).toChar()
        in 'A'..'Z' -> (c - 'A' + 1).toChar()
        ' ', '@' -> 0.toChar()
        '[' -> 27.toChar()
        '\\' -> 28.toChar()
        ']' -> 29.toChar()
        '^' -> 30.toChar()
        '_' -> 31.toChar()
        '?' -> 127.toChar()
        else -> null
    }

    /** The xterm bytes for a key code; null for a key the terminal has no sequence for. */
    private fun codeBytes(keyCode: Int, ctrl: Boolean, alt: Boolean, shift: Boolean): String? {
        // Letter codes are assumed contiguous, and Shift uppercases them. Digits ignore Shift, so
        // a Code action for 2 with Shift sends '2'.
        val plain: Char? = when (keyCode) {
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z ->
                ('a' + (keyCode - KeyEvent.KEYCODE_A)).let { if (shift) it.uppercaseChar() else it }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> '0' + (keyCode - KeyEvent.KEYCODE_0)
            KeyEvent.KEYCODE_SPACE -> ' '
            KeyEvent.KEYCODE_LEFT_BRACKET -> '['
            KeyEvent.KEYCODE_RIGHT_BRACKET -> ']'
            KeyEvent.KEYCODE_BACKSLASH -> '\\'
            KeyEvent.KEYCODE_SLASH -> '/'
            else -> null
        }
        // Ctrl+KEYCODE_C therefore goes through the control-character table and sends 0x03.
        if (plain != null) return charBytes(plain, ctrl, alt)
        val prefix = if (alt) ESC else ""
        // These four keys ignore Ctrl; Alt only adds an ESC prefix.
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> return prefix + "\r"
            // Shift+Tab sends the back-tab sequence and drops any Alt prefix.
            KeyEvent.KEYCODE_TAB -> return if (shift) "$ESC[Z" else prefix + "\t"
            KeyEvent.KEYCODE_ESCAPE -> return prefix + ESC
            KeyEvent.KEYCODE_DEL -> return prefix + "\u007f"
        }
        // A key in neither table returns null, which press drops.
        val (param, end) = CSI_KEYS[keyCode] ?: return null
        // This is the xterm modifier parameter: Ctrl+Shift+Up gives m = 6 and sends ESC[1;6A, and
        // Ctrl+PgUp sends ESC[5;5~.
        val m = 1 + (if (shift) 1 else 0) + (if (alt) 2 else 0) + (if (ctrl) 4 else 0)
        return when {
            m > 1 -> "$ESC[${param ?: 1};$m$end"
            // Unmodified F1 to F4 use the ESC O form, such as ESC O P; other keys send ESC[A or
            // ESC[5~.
            keyCode in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F4 -> "${ESC}O$end"
            else -> "$ESC[${param ?: ""}$end"
        }
    }

    /** Key events (down and up) for targets that take Android keys. */
    private fun keyEvents(action: KeyAction, ctrl: Boolean, alt: Boolean, shift: Boolean): List<KeyEvent> {
        // The down and up events share one timestamp.
        val now = SystemClock.uptimeMillis()
        // Each modifier sets both its general flag and its left-side flag.
        fun meta(c: Boolean, a: Boolean, s: Boolean) =
            (if (c) KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON else 0) or
                (if (a) KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON else 0) or
                (if (s) KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON else 0)
        fun key(code: Int, metaState: Int) = listOf(
            KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, metaState),
            KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, metaState),
        )
        // Uses the virtual keyboard's character map to turn text into events. When it returns
        // null, a single event carrying the whole text is used instead.
        fun typed(text: String, extraMeta: Int): List<KeyEvent> =
            KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
                ?.map {
                    // Each event is rebuilt so the extra meta flags can be ORed into its meta
                    // state.
                    KeyEvent(it.downTime, it.eventTime, it.action, it.keyCode, it.repeatCount,
                        it.metaState or extraMeta, it.deviceId, it.scanCode, it.flags, it.source)
                }
                ?: listOf(KeyEvent(now, text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        // Text passes Shift as false because Shift is already applied to the character. Typed text
        // gets no modifiers, and its Enter is a separate down/up pair.
        return when (action) {
            is KeyAction.Code -> key(action.keyCode, meta(ctrl, alt, shift))
            is KeyAction.Chord ->
                key(action.keyCode, meta(ctrl || action.ctrl, alt || action.alt, shift || action.shift))
            is KeyAction.Text ->
                typed((if (shift) action.shifted ?: action.c.uppercaseChar() else action.c).toString(), meta(ctrl, alt, false))
            is KeyAction.Typed ->
                typed(action.text, 0) + if (action.enter) key(KeyEvent.KEYCODE_ENTER, 0) else emptyList()
        }
    }

    private companion object {
        const val ESC = "\u001b"

        /** Cursor, editing and function keys: (CSI number or none, final character). */
        val CSI_KEYS: Map<Int, Pair<Int?, Char>> = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to (null to 'A'),
            KeyEvent.KEYCODE_DPAD_DOWN to (null to 'B'),
            KeyEvent.KEYCODE_DPAD_RIGHT to (null to 'C'),
            KeyEvent.KEYCODE_DPAD_LEFT to (null to 'D'),
            KeyEvent.KEYCODE_MOVE_HOME to (null to 'H'),
            KeyEvent.KEYCODE_MOVE_END to (null to 'F'),
            KeyEvent.KEYCODE_INSERT to (2 to '~'),
            KeyEvent.KEYCODE_FORWARD_DEL to (3 to '~'),
            KeyEvent.KEYCODE_PAGE_UP to (5 to '~'),
            KeyEvent.KEYCODE_PAGE_DOWN to (6 to '~'),
            KeyEvent.KEYCODE_F1 to (null to 'P'),
            KeyEvent.KEYCODE_F2 to (null to 'Q'),
            KeyEvent.KEYCODE_F3 to (null to 'R'),
            KeyEvent.KEYCODE_F4 to (null to 'S'),
            KeyEvent.KEYCODE_F5 to (15 to '~'),
            KeyEvent.KEYCODE_F6 to (17 to '~'),
            KeyEvent.KEYCODE_F7 to (18 to '~'),
            KeyEvent.KEYCODE_F8 to (19 to '~'),
            KeyEvent.KEYCODE_F9 to (20 to '~'),
            KeyEvent.KEYCODE_F10 to (21 to '~'),
            KeyEvent.KEYCODE_F11 to (23 to '~'),
            KeyEvent.KEYCODE_F12 to (24 to '~'),
        )
    }
}
