/*
 * Keeps the keyboard preferences in one StateFlow that is filled from SharedPreferences on first
 * load and rewritten in full on each update. load reads every key with its own default, clamps the
 * volume and the toggle label, and caps the alt keys. update always calls load first, so a change
 * is applied to the stored prefs rather than to the unloaded defaults. It then publishes the
 * result to the flow and writes it back. setHold is a thin wrapper over update, and alt keys are
 * stored as JSON.
 */
package app.zendanix.keyboard

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists the phone-keyboard personalization. A process-wide singleton backed by
 * SharedPreferences so every reader (e.g. [KeyboardSound]) sees the same live
 * state. Loads lazily on first access; writes through on every change.
 */
object KeyboardSettings {
    private const val FILE = "keyboard_prefs"

    private const val K_HAPTIC = "haptic"
    private const val K_SOUND_ON = "sound_enabled"
    private const val K_SOUND_STYLE = "sound_style"
    private const val K_SOUND_VOLUME = "sound_volume"
    private const val K_HOLDS = "hold_overrides"
    private const val K_CLIPBOARD = "clipboard_history"
    private const val K_ALT_TOGGLE = "alt_toggle_label"
    private const val K_ALT_KEYS = "alt_keys"

    private val altJson = Json { ignoreUnknownKeys = true }
    private val altSerializer = ListSerializer(AltKey.serializer())

    /**
     * Volatile so the unlocked check in load sees a true written under the lock by another thread.
     */
    @Volatile private var loaded = false

    private val _state = MutableStateFlow(KeyboardPrefs())

    /** Observable keyboard prefs. */
    val state: StateFlow<KeyboardPrefs> = _state.asStateFlow()

    /** The current prefs (synchronous). */
    val current: KeyboardPrefs
        get() = _state.value

    /** Load from disk once; later calls are no-ops. */
    fun load(context: Context) {
        if (loaded) return
        synchronized(this) {
            // Checked again inside the lock so two threads that both passed the first check do not
            // both read the file.
            if (loaded) return
            val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            // Examples: a stored volume of 5 reads back as 10, a label of "ABCDEF" becomes "ABCD",
            // and a blank label falls back to the default.
            _state.value = KeyboardPrefs(
                haptic = enumOr(prefs.getString(K_HAPTIC, null), HapticProfile.MEDIUM),
                soundEnabled = prefs.getBoolean(K_SOUND_ON, false),
                soundStyle = enumOr(prefs.getString(K_SOUND_STYLE, null), SoundStyle.CLICK),
                soundVolume = prefs.getInt(K_SOUND_VOLUME, 60).coerceIn(10, 100),
                holdOverrides = KeyHold.decode(prefs.getString(K_HOLDS, null)),
                clipboardHistory = prefs.getBoolean(K_CLIPBOARD, true),
                altToggleLabel = (prefs.getString(K_ALT_TOGGLE, null) ?: DEFAULT_ALT_TOGGLE)
                    .take(MAX_ALT_TOGGLE_LENGTH).ifBlank { DEFAULT_ALT_TOGGLE },
                // At most 10 alt keys.
                altKeys = decodeAltKeys(prefs.getString(K_ALT_KEYS, null)).take(10),
            )
            // Set only after the state is assigned, so a caller that takes the fast return already
            // sees the loaded prefs.
            loaded = true
        }
    }

    /** Apply a mutation and persist it. Safe to call before or after [load]. */
    fun update(context: Context, change: (KeyboardPrefs) -> KeyboardPrefs) {
        load(context)
        // The lambda gets the current snapshot and returns a whole new one; its result replaces
        // the state unchanged.
        val next = change(current)
        _state.value = next
        // Every field is written each time, not just the changed one. The volume is clamped on the
        // way to disk, and apply commits in the background.
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(K_HAPTIC, next.haptic.name)
            .putBoolean(K_SOUND_ON, next.soundEnabled)
            .putString(K_SOUND_STYLE, next.soundStyle.name)
            .putInt(K_SOUND_VOLUME, next.soundVolume.coerceIn(10, 100))
            .putString(K_HOLDS, KeyHold.encode(next.holdOverrides))
            .putBoolean(K_CLIPBOARD, next.clipboardHistory)
            .putString(K_ALT_TOGGLE, next.altToggleLabel)
            .putString(K_ALT_KEYS, encodeAltKeys(next.altKeys))
            .apply()
    }

    fun setHold(context: Context, keyId: String, action: HoldAction?) {
        update(context) { p ->
            val overrides = if (action == null) p.holdOverrides - keyId else p.holdOverrides + (keyId to action)
            p.copy(holdOverrides = overrides)
        }
    }

    /**
     * A missing value or malformed JSON both yield the defaults, while a stored "[]" decodes to an
     * empty list.
     */
    internal fun decodeAltKeys(raw: String?): List<AltKey> =
        if (raw == null) DEFAULT_ALT_KEYS
        else runCatching { altJson.decodeFromString(altSerializer, raw) }.getOrElse { DEFAULT_ALT_KEYS }

    internal fun encodeAltKeys(keys: List<AltKey>): String = altJson.encodeToString(altSerializer, keys)

    /**
     * Returns the fallback for a null name or one matching no constant.
     */
    private inline fun <reified E : Enum<E>> enumOr(
        name: String?,
        fallback: E,
    ): E = name?.let { n -> enumValues<E>().firstOrNull { it.name == n } } ?: fallback
}
