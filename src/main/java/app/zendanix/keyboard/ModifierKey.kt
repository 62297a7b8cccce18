package app.zendanix.keyboard

/**
 * The three terminal modifiers. Order here is the display order on the strip:
 * CTRL, then ALT, then SHIFT.
 */
enum class ModifierKey { CTRL, ALT, SHIFT }
