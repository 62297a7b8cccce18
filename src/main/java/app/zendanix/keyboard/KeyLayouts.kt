package app.zendanix.keyboard

import android.view.KeyEvent

/**
 * The key rows of the on-screen terminal keyboard: the accessory row, the phone and tablet alpha
 * pages, the symbol page and the bottom row's modifier slots.
 *
 * Three sentinel key codes are handled by the deck itself and never sent: the page toggle
 * ([Int.MIN_VALUE]), the clipboard key ([Int.MIN_VALUE] + 1) and the body ⇧ marker
 * ([Int.MIN_VALUE] + 2), which the deck turns into a Shift modifier cell.
 */
object KeyLayouts {
    private const val PAGE_TOGGLE = Int.MIN_VALUE
    internal const val CLIPBOARD = Int.MIN_VALUE + 1
    internal const val SHIFT_MARKER = Int.MIN_VALUE + 2

    private fun text(c: Char, shifted: Char? = c.uppercaseChar().takeIf { it != c }) =
        KeyboardKey(KeyAction.Text(c, shifted), c.toString(), shifted?.toString())

    private fun code(keyCode: Int, label: String, weight: Float = 1f, repeatable: Boolean = false) =
        KeyboardKey(KeyAction.Code(keyCode, repeatable), label, weight = weight)

    /** A digit whose hold sends the F-key of the same number (0 → F10). */
    private fun digit(c: Char, shifted: Char): KeyboardKey {
        val n = if (c == '0') 10 else c - '0'
        return KeyboardKey(
            KeyAction.Text(c, shifted), c.toString(), shifted.toString(),
            longPress = KeyAction.Code(KeyEvent.KEYCODE_F1 + n - 1), popupLabel = "F$n",
        )
    }

    private fun letters(s: String) = s.map { text(it) }

    private fun symbols(s: String) = s.map { text(it, null) }

    private val shiftKey = KeyboardKey(KeyAction.Code(SHIFT_MARKER), "⇧", weight = 1.5f)
    private val backspace = code(KeyEvent.KEYCODE_DEL, "⌫", weight = 1.5f, repeatable = true)
    private val tab = code(KeyEvent.KEYCODE_TAB, "Tab", weight = 1.4f)

    /** Page toggle, Esc, then the four arrows of the arrow panel. */
    val topRowSpec: List<KeyboardKey> = listOf(
        KeyboardKey(KeyAction.Code(PAGE_TOGGLE), DEFAULT_ALT_TOGGLE),
        code(KeyEvent.KEYCODE_ESCAPE, "Esc"),
        code(KeyEvent.KEYCODE_DPAD_LEFT, "←", repeatable = true),
        code(KeyEvent.KEYCODE_DPAD_UP, "↑", repeatable = true),
        code(KeyEvent.KEYCODE_DPAD_DOWN, "↓", repeatable = true),
        code(KeyEvent.KEYCODE_DPAD_RIGHT, "→", repeatable = true),
    )

    val clipboardKey = KeyboardKey(KeyAction.Code(CLIPBOARD), "Clipboard")

    val phoneDigitRow: List<KeyboardKey> = "1234567890".zip("!@#$%^&*()").map { (c, s) -> digit(c, s) }
    val phoneRowQ: List<KeyboardKey> = letters("qwertyuiop")
    val phoneRowA: List<KeyboardKey> = letters("asdfghjkl")
    val phoneRowZ: List<KeyboardKey> = listOf(shiftKey) + letters("zxcvbnm") + backspace

    /** Short screens drop the punctuation row, so `,` and `.` join the Z row. */
    val phoneRowZCompact: List<KeyboardKey> = listOf(shiftKey) + letters("zxcvbnm") + symbols(",.") + backspace

    /** `,` and `.` sit above the space bar. */
    val phonePunctRow: List<KeyboardKey> = listOf(tab) + symbols("~/,.-_|'\"")

    val phoneSymbolRow1: List<KeyboardKey> = symbols("!@#$%^&*()")
    val phoneSymbolRow2: List<KeyboardKey> = symbols("`~-_=+[]{}")
    val phoneSymbolRow3: List<KeyboardKey> = symbols("\\|;:'\"<>?/")
    val phoneSymbolNavRow: List<KeyboardKey> = listOf(
        tab,
        code(KeyEvent.KEYCODE_MOVE_HOME, "Home"),
        code(KeyEvent.KEYCODE_MOVE_END, "End"),
        code(KeyEvent.KEYCODE_PAGE_UP, "PgUp", repeatable = true),
        code(KeyEvent.KEYCODE_PAGE_DOWN, "PgDn", repeatable = true),
        code(KeyEvent.KEYCODE_INSERT, "Ins"),
        code(KeyEvent.KEYCODE_FORWARD_DEL, "Del", repeatable = true),
    )

    val tabletR1: List<KeyboardKey> =
        listOf(tab) + "1234567890".zip("!@#$%^&*()").map { (c, s) -> digit(c, s) } +
            text('-', '_') + text('=', '+') + backspace
    val tabletR2: List<KeyboardKey> = letters("qwertyuiop") + text('[', '{') + text(']', '}') + text('\\', '|')
    val tabletR3: List<KeyboardKey> = letters("asdfghjkl") + text(';', ':') + text('\'', '"') + text('`', '~')
    val tabletR4: List<KeyboardKey> =
        listOf(shiftKey) + letters("zxcvbnm") + text(',', '<') + text('.', '>') + text('/', '?') + shiftKey

    /** Ctrl and Alt, the bottom row's two modifier cells. */
    internal val modifierSlots: List<ModifierSlot> = listOf(
        ModifierSlot(ModifierKey.CTRL, "Ctrl"),
        ModifierSlot(ModifierKey.ALT, "Alt"),
    )

    /** The user's alt keys as one symbol-page row; empty when there are none (or none fire). */
    fun symbolCustomRow(altKeys: List<AltKey>): List<KeyboardKey> =
        altKeys.mapNotNull { alt -> KeyHold.toResolved(alt.action)?.let { KeyboardKey(it.action, alt.label) } }
}
