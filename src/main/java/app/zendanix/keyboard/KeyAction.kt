package app.zendanix.keyboard

/**
 * What a key does when it is pressed.
 *
 * - [Code]: a discrete key code (Enter, arrows, F-keys, ESC, TAB...), optionally repeatable.
 * - [Chord]: a key code fired together with modifiers, e.g. Ctrl+C is
 *   `Chord(KEYCODE_C, ctrl = true)`.
 * - [Text]: a printable character, with an optional shifted variant.
 * - [Typed]: an arbitrary string, optionally followed by Enter.
 */
sealed interface KeyAction {
    /**
     * Repeatability is a flag on the action itself, so two otherwise identical codes with
     * different flags are unequal.
     */
    data class Code(val keyCode: Int, val repeatable: Boolean = false) : KeyAction

    data class Chord(
        val keyCode: Int,
        val ctrl: Boolean = false,
        val alt: Boolean = false,
        val shift: Boolean = false,
    ) : KeyAction

    /**
     * A null shifted means the key has no shifted variant.
     */
    data class Text(val c: Char, val shifted: Char? = null) : KeyAction

    data class Typed(val text: String, val enter: Boolean = false) : KeyAction
}
