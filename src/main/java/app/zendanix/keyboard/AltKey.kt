package app.zendanix.keyboard

import kotlinx.serialization.Serializable

/**
 * An extra key: a short [label] (the button caption) plus the [action] it fires.
 */
@Serializable
data class AltKey(
    val label: String,
    val action: HoldAction,
)
