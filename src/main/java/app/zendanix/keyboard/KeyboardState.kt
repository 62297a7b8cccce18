package app.zendanix.keyboard

import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The on-screen keyboard's modifier state (Ctrl, Alt, Shift), shared by the deck, the key
 * dispatcher and the desktop key handler, and the release of the system soft keyboard.
 *
 * A tap moves a modifier OFF → ONE_SHOT → LOCKED → OFF. A ONE_SHOT modifier applies to the next
 * key only ([consume]); a LOCKED one stays until tapped again.
 */
class KeyboardState {
    private val _modifiers = MutableStateFlow(ModifierKey.entries.associateWith { ModifierState.OFF })
    val modifiers: StateFlow<Map<ModifierKey, ModifierState>> = _modifiers.asStateFlow()

    fun tap(key: ModifierKey) {
        _modifiers.update { current ->
            val next = when (current[key] ?: ModifierState.OFF) {
                ModifierState.OFF -> ModifierState.ONE_SHOT
                ModifierState.ONE_SHOT -> ModifierState.LOCKED
                ModifierState.LOCKED -> ModifierState.OFF
            }
            current + (key to next)
        }
    }

    /** The modifiers that apply to the key being sent; ONE_SHOT ones are used up by it. */
    fun consume(): Set<ModifierKey> {
        val active = _modifiers.value.filterValues { it != ModifierState.OFF }.keys
        if (_modifiers.value.containsValue(ModifierState.ONE_SHOT)) {
            _modifiers.update { current ->
                current.mapValues { (_, state) -> if (state == ModifierState.ONE_SHOT) ModifierState.OFF else state }
            }
        }
        return active
    }

    /**
     * Hides the system soft keyboard held for the key targets when their screen goes away. With
     * [preserveVisibleTerminalRead], a terminal view still on screen keeps its input.
     */
    fun evictRetainedImeForBackground(preserveVisibleTerminalRead: Boolean) {
        val terminal = KeyboardInputRouter.terminalTarget
        val keepTerminal = preserveVisibleTerminalRead && terminal?.isShown == true
        listOfNotNull(KeyboardInputRouter.webTarget, terminal.takeUnless { keepTerminal }).forEach { view ->
            val imm = view.context.getSystemService(InputMethodManager::class.java)
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}

/** The app's [KeyboardState]; screens that send keys read it from here. */
val LocalKeyboardState = staticCompositionLocalOf { KeyboardState() }
