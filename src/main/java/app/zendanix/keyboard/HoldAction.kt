package app.zendanix.keyboard

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a hold (long-press) on a key does.
 *
 * ### Action types
 * - [Chord]: fire a single key with a modifier chord.
 * - [Type]: type a literal string of text, optionally followed by Enter.
 * - [Disabled]: the key has no hold action.
 *
 * Serialized polymorphically; the subtype is identified by its serial name
 * (`"chord"` / `"type"` / `"off"`).
 */
@Serializable
sealed interface HoldAction {

    /** Fire [key] with the given modifier chord. */
    @Serializable
    @SerialName("chord")
    data class Chord(
        val key: String,
        val ctrl: Boolean = false,
        val alt: Boolean = false,
        val shift: Boolean = false,
    ) : HoldAction

    /**
     * Type [text] literally. [enter] appends a terminating Enter press.
     */
    @Serializable
    @SerialName("type")
    data class Type(
        val text: String,
        val enter: Boolean = false,
    ) : HoldAction

    /**
     * No hold action.
     */
    @Serializable
    @SerialName("off")
    data object Disabled : HoldAction
}
