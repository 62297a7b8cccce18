/*
 * Builds a fixed catalogue of named keys once, when the object is first used, and indexes it by
 * name so callers can turn a key name into its Android key code and display label.
 */
package app.zendanix.keyboard

import android.view.KeyEvent

/**
 * The chord-key and special-key catalogue: letters A-Z, ESC, ENTER, F1–F12, arrows…,
 * each resolved to an Android keyCode and looked up by name.
 */
object KeyCatalog {
    /**
     * Entries keep insertion order: the 26 letters, then the named editing, navigation and
     * punctuation keys, then F1 to F12.
     */
    val comboKeys: List<ComboKey> =
        buildList {
            // Letters A-Z: char codes 65..90 map to KEYCODE_A..KEYCODE_Z (29..54).
            for (c in 'A'..'Z') add(ComboKey(c.toString(), c.toString(), c.code - 36))
            add(ComboKey("ENTER", "Enter", KeyEvent.KEYCODE_ENTER))
            add(ComboKey("BACKSPACE", "Backspace", KeyEvent.KEYCODE_DEL))
            add(ComboKey("DELETE", "Delete", KeyEvent.KEYCODE_FORWARD_DEL))
            add(ComboKey("TAB", "Tab", KeyEvent.KEYCODE_TAB))
            add(ComboKey("ESC", "Esc", KeyEvent.KEYCODE_ESCAPE))
            add(ComboKey("SPACE", "Space", KeyEvent.KEYCODE_SPACE))
            add(ComboKey("UP", "↑", KeyEvent.KEYCODE_DPAD_UP))
            add(ComboKey("DOWN", "↓", KeyEvent.KEYCODE_DPAD_DOWN))
            add(ComboKey("LEFT", "←", KeyEvent.KEYCODE_DPAD_LEFT))
            add(ComboKey("RIGHT", "→", KeyEvent.KEYCODE_DPAD_RIGHT))
            add(ComboKey("HOME", "Home", KeyEvent.KEYCODE_MOVE_HOME))
            add(ComboKey("END", "End", KeyEvent.KEYCODE_MOVE_END))
            add(ComboKey("PGUP", "PgUp", KeyEvent.KEYCODE_PAGE_UP))
            add(ComboKey("PGDN", "PgDn", KeyEvent.KEYCODE_PAGE_DOWN))
            add(ComboKey("INSERT", "Insert", KeyEvent.KEYCODE_INSERT))
            add(ComboKey("LBRACKET", "[", KeyEvent.KEYCODE_LEFT_BRACKET))
            add(ComboKey("RBRACKET", "]", KeyEvent.KEYCODE_RIGHT_BRACKET))
            add(ComboKey("BACKSLASH", "\\", KeyEvent.KEYCODE_BACKSLASH))
            add(ComboKey("SLASH", "/", KeyEvent.KEYCODE_SLASH))
            // Uses the fact that Android's KEYCODE_F1 to KEYCODE_F12 are consecutive, so n = 5
            // gives KEYCODE_F1 + 4, which is KEYCODE_F5.
            for (n in 1..12) add(ComboKey("F$n", "F$n", KeyEvent.KEYCODE_F1 + (n - 1)))
        }

    /**
     * associateBy keeps the last entry for a repeated name, but every name in the list is
     * distinct.
     */
    private val byName: Map<String, ComboKey> = comboKeys.associateBy { it.name }

    /**
     * Returns null for an unknown name, and the match is case-sensitive, so "ESC" is found but
     * "esc" is not.
     */
    fun comboKey(name: String): ComboKey? = byName[name]
}
