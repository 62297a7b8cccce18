package app.zendanix.keyboard

/**
 * The state of one modifier key on the modifier row.
 */
enum class ModifierState { OFF, ONE_SHOT, LOCKED }
