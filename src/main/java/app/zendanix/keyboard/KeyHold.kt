package app.zendanix.keyboard

import android.view.KeyEvent
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Long-press / hold behaviour for keys, and the remap model for customizable keys.
 *
 * A key can bring up a **popup** ([ResolvedHold]) on hold in two ways:
 *  - **Built-in** — keys that declare their own [KeyboardKey.longPress].
 *  - **User remap** — any key can be bound to a custom [HoldAction]. A remap **replaces** the
 *    default.
 *
 * Remaps are stored as one JSON-encoded map (see [encode]/[decode]); built-in long-presses need
 * no persistence.
 */
object KeyHold {

    /** Upper bound on a [HoldAction.Type] string. */
    const val MAX_TEXT_LENGTH = 64

    /**
     * Unknown fields in stored JSON are ignored instead of failing the decode, which would
     * otherwise wipe every remap.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Stable identity for a key (letters collapse case; code keys use their keycode). The three
     * sentinel keycodes at the bottom of the Int range and all other actions have no id.
     */
    fun keyId(key: KeyboardKey): String? = when (val action = key.action) {
        is KeyAction.Text -> "t:" + action.c.lowercaseChar()
        is KeyAction.Code -> if (
            action.keyCode == Int.MIN_VALUE ||
                action.keyCode == Int.MIN_VALUE + 1 ||
                action.keyCode == Int.MIN_VALUE + 2
        ) null else "k:${action.keyCode}"
        else -> null
    }

    /** The popup this key opens on hold, or null if hold is a no-op for it. */
    fun resolve(key: KeyboardKey, overrides: Map<String, HoldAction>): ResolvedHold? {
        val id = keyId(key)
        // A key with no id can never be remapped; only its built-in long-press applies.
        val override = id?.let { overrides[it] }
        if (override == null) {
            // No user remap — fall back to any built-in long-press the key declares.
            val built = key.longPress ?: return null
            return ResolvedHold(built, popupTitle = key.popupLabel ?: key.label)
        }
        // A remap (including "Off") wins over the built-in, so disabling hold silences even the
        // built-in long-presses. Removing the remap entry restores the built-in.
        if (override is HoldAction.Disabled) return null
        // A Chord whose key name KeyCatalog doesn't know resolves to null, so that remap silences
        // the built-in too.
        return toResolved(override)
    }

    /** Resolve a concrete [HoldAction] to a popup + fire action, or null for "Off". */
    fun toResolved(action: HoldAction): ResolvedHold? = when (action) {
        HoldAction.Disabled -> null
        is HoldAction.Type -> {
            // Empty text with Enter set still fires, as a bare Enter press.
            if (action.text.isEmpty() && !action.enter) null // empty + no Enter = nothing to fire
            else ResolvedHold(KeyAction.Typed(action.text, enter = action.enter), popupTitle = describe(action))
        }
        is HoldAction.Chord ->
            KeyCatalog.comboKey(action.key)
                ?.let {
                    ResolvedHold(
                        KeyAction.Chord(it.keyCode, ctrl = action.ctrl, alt = action.alt, shift = action.shift),
                        popupTitle = describe(action),
                    )
                }
    }

    /** A human label for a remap. */
    fun describe(action: HoldAction): String = when (action) {
        HoldAction.Disabled -> "Off"
        is HoldAction.Type -> when {
            action.text.isEmpty() -> "Enter"
            action.enter -> "${action.text} ↵"
            else -> action.text
        }
        is HoldAction.Chord -> buildString {
            // Modifiers always print in Ctrl, Alt, Shift order, e.g. ctrl and shift with key "x"
            // unknown to KeyCatalog gives "Ctrl+Shift+x".
            if (action.ctrl) append("Ctrl+")
            if (action.alt) append("Alt+")
            if (action.shift) append("Shift+")
            // Falls back to the raw key name when KeyCatalog has no entry.
            append(KeyCatalog.comboKey(action.key)?.label ?: action.key)
        }
    }

    /** Human label for a key's *built-in* hold. */
    fun describeBuiltIn(key: KeyboardKey): String =
        if (key.longPress != null) key.popupLabel ?: key.label else "None"

    /** Every customizable key group, in display order (skipping empty groups). */
    fun customizableGroups(): List<Pair<String, List<CustomizableKey>>> {
        // One shared "seen" set across all groups, so a key that appears in several rows is only
        // listed once (in the first group that has it).
        val seen = HashSet<String>()
        fun keys(list: List<KeyboardKey>): List<CustomizableKey> = list.mapNotNull { key ->
            val id = keyId(key) ?: return@mapNotNull null
            if (!seen.add(id)) null else CustomizableKey(id, key.label, key)
        }
        // Only the character keys of phoneRowZ count as letters; its code keys go to navigation.
        val letters = keys(
            KeyLayouts.phoneRowQ + KeyLayouts.phoneRowA +
                KeyLayouts.phoneRowZ.filter { keyId(it)?.startsWith("t:") == true }
        )
        val numbers = keys(KeyLayouts.phoneDigitRow)
        // The punctuation and symbol rows, the character keys of tablet row 1 and the other
        // tablet rows.
        val punctuation = keys(
            KeyLayouts.phonePunctRow + KeyLayouts.phoneSymbolRow1 +
                KeyLayouts.phoneSymbolRow2 + KeyLayouts.phoneSymbolRow3 +
                KeyLayouts.tabletR1.filter { keyId(it)?.startsWith("t:") == true } +
                KeyLayouts.tabletR2 + KeyLayouts.tabletR3 + KeyLayouts.tabletR4
        )
        // keys() runs in group order with the shared set, so a key already listed in an earlier
        // group is dropped here, even Enter or Space.
        val navigation = keys(
            // Enter + Space lead the group.
            listOf(
                KeyboardKey(KeyAction.Code(KeyEvent.KEYCODE_ENTER), "Enter"),
                KeyboardKey(KeyAction.Text(' '), "Space"),
            ) +
                KeyLayouts.topRowSpec +
                KeyLayouts.phoneRowZ.filter { keyId(it)?.startsWith("k:") == true } +
                KeyLayouts.phoneSymbolNavRow
        )
        return listOf(
            "Letters" to letters,
            "Numbers" to numbers,
            "Punctuation & symbols" to punctuation,
            "Navigation & editing" to navigation,
        ).filter { it.second.isNotEmpty() }
    }

    /** Whether this key repeats while held by default. */
    fun repeatsOnHold(key: KeyboardKey): Boolean {
        // A key with a built-in long-press never repeats by default, so holding it only opens the
        // popup.
        if (key.longPress != null) return false
        return (key.action as? KeyAction.Code)?.repeatable == true ||
            key.action is KeyAction.Text
    }

    /** Encode a key-id → action map as one JSON string. */
    fun encode(overrides: Map<String, HoldAction>): String =
        json.encodeToString(HoldMap.serializer(), HoldMap(overrides))

    /** Decode the stored string back to a map; tolerant of null/empty/corrupt input. */
    fun decode(raw: String?): Map<String, HoldAction> {
        if (raw.isNullOrBlank()) return emptyMap()
        // Any decode failure falls back to an empty map, so corrupt input drops all remaps rather
        // than throwing.
        return runCatching { json.decodeFromString(HoldMap.serializer(), raw).overrides }
            .getOrDefault(emptyMap())
    }

    /**
     * The default lets "{}" decode to an empty map.
     */
    @Serializable
    private data class HoldMap(val overrides: Map<String, HoldAction> = emptyMap())
}
