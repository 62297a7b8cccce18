package app.zendanix.keyboard

/**
 * One customizable key: a stable [id], the label shown on its chip, and the
 * [builtIn] key it dispatches.
 */
data class CustomizableKey(
    val id: String,
    val label: String,
    val builtIn: KeyboardKey,
)
