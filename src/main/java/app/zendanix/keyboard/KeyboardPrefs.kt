package app.zendanix.keyboard

/**
 * The keyboard's preference values: haptics, key sounds, hold overrides,
 * clipboard history and the alt-row config.
 */
data class KeyboardPrefs(
    val haptic: HapticProfile = HapticProfile.MEDIUM,
    val soundEnabled: Boolean = false, // default OFF
    val soundStyle: SoundStyle = SoundStyle.CLICK,
    val soundVolume: Int = 60,
    /** Hold-action overrides, keyed by key. */
    val holdOverrides: Map<String, HoldAction> = emptyMap(),
    /** `true` = keep clipboard history. */
    val clipboardHistory: Boolean = true,
    /** Label of the alt-row toggle key. */
    val altToggleLabel: String = DEFAULT_ALT_TOGGLE,
    /** Editable alt-row buttons. */
    val altKeys: List<AltKey> = DEFAULT_ALT_KEYS,
)
