package app.zendanix.keyboard

/**
 * One key of a keyboard layout: its action, labels, relative [weight],
 * and optional long-press action and popup label.
 */
data class KeyboardKey(
    val action: KeyAction,
    val label: String,
    val shiftedLabel: String? = null,
    val weight: Float = 1f,
    val longPress: KeyAction? = null,
    val popupLabel: String? = null,
)
