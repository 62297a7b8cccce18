/*
 * Maps Android key codes to the Linux evdev key codes the guest takes, through one lookup map
 * built once from per-row letter tables, digit and function-key runs, single keys and a modifier
 * table. The modifier table also backs a separate check, so the desktop key handler can track held
 * modifiers apart from ordinary keys.
 */
package app.zendanix.gui

import android.view.KeyEvent

/** Android key codes to the Linux evdev key codes that the guest's input module takes. */
object DesktopKeyMap {
    /**
     * Each letter row gets consecutive codes from the row's first code, in QWERTY order: Q is 16
     * and P is 25, A is 30 and L is 38, Z is 44 and M is 50.
     */
    private val letters = "QWERTYUIOP".mapIndexed { i, c -> c to 16 + i } +
        "ASDFGHJKL".mapIndexed { i, c -> c to 30 + i } +
        "ZXCVBNM".mapIndexed { i, c -> c to 44 + i }

    private val modifiers = mapOf(
        KeyEvent.KEYCODE_CTRL_LEFT to 29, KeyEvent.KEYCODE_SHIFT_LEFT to 42, KeyEvent.KEYCODE_SHIFT_RIGHT to 54,
        KeyEvent.KEYCODE_ALT_LEFT to 56, KeyEvent.KEYCODE_CTRL_RIGHT to 97, KeyEvent.KEYCODE_ALT_RIGHT to 100,
        KeyEvent.KEYCODE_META_LEFT to 125, KeyEvent.KEYCODE_META_RIGHT to 126,
    )

    private val codes: Map<Int, Int> = buildMap {
        // This assumes Android's letter key codes run contiguously from KEYCODE_A, so 'C' lands on
        // KEYCODE_A + 2 and maps to 46.
        letters.forEach { (c, code) -> put(KeyEvent.KEYCODE_A + (c - 'A'), code) }
        // Digits 1 to 9 map to 2 to 10; 0 sits after 9 on the row, so it gets 11 on its own.
        for (d in 1..9) put(KeyEvent.KEYCODE_0 + d, 1 + d)
        put(KeyEvent.KEYCODE_0, 11)
        // This assumes F1 to F10 are contiguous on both sides, giving 59 to 68; F11 and F12 do not
        // continue that run, so they are put separately.
        for (f in 0 until 10) put(KeyEvent.KEYCODE_F1 + f, 59 + f)
        put(KeyEvent.KEYCODE_F11, 87); put(KeyEvent.KEYCODE_F12, 88)
        put(KeyEvent.KEYCODE_ESCAPE, 1); put(KeyEvent.KEYCODE_MINUS, 12); put(KeyEvent.KEYCODE_EQUALS, 13)
        put(KeyEvent.KEYCODE_DEL, 14); put(KeyEvent.KEYCODE_TAB, 15); put(KeyEvent.KEYCODE_LEFT_BRACKET, 26)
        put(KeyEvent.KEYCODE_RIGHT_BRACKET, 27); put(KeyEvent.KEYCODE_ENTER, 28); put(KeyEvent.KEYCODE_SEMICOLON, 39)
        put(KeyEvent.KEYCODE_APOSTROPHE, 40); put(KeyEvent.KEYCODE_GRAVE, 41); put(KeyEvent.KEYCODE_BACKSLASH, 43)
        put(KeyEvent.KEYCODE_COMMA, 51); put(KeyEvent.KEYCODE_PERIOD, 52); put(KeyEvent.KEYCODE_SLASH, 53)
        put(KeyEvent.KEYCODE_SPACE, 57); put(KeyEvent.KEYCODE_CAPS_LOCK, 58); put(KeyEvent.KEYCODE_MOVE_HOME, 102)
        put(KeyEvent.KEYCODE_DPAD_UP, 103); put(KeyEvent.KEYCODE_PAGE_UP, 104); put(KeyEvent.KEYCODE_DPAD_LEFT, 105)
        put(KeyEvent.KEYCODE_DPAD_RIGHT, 106); put(KeyEvent.KEYCODE_MOVE_END, 107); put(KeyEvent.KEYCODE_DPAD_DOWN, 108)
        put(KeyEvent.KEYCODE_PAGE_DOWN, 109); put(KeyEvent.KEYCODE_INSERT, 110); put(KeyEvent.KEYCODE_FORWARD_DEL, 111)
        // The modifiers go in last, so their entry wins if any code above repeated one.
        putAll(modifiers)
    }

    /** The evdev code of [androidKeyCode], or null for a key the guest has no code for. */
    fun evdev(androidKeyCode: Int): Int? = codes[androidKeyCode]

    /**
     * Only the eight keys in the modifier table count, so Caps Lock is mapped but is not a
     * modifier.
     */
    fun isModifier(androidKeyCode: Int): Boolean = androidKeyCode in modifiers
}
