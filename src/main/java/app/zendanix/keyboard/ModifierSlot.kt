package app.zendanix.keyboard

/**
 * A modifier tile: stable [key], the [label] drawn on the tile, and its layout
 * [weight].
 */
internal data class ModifierSlot(val key: ModifierKey, val label: String, val weight: Float = 1f)
