/*
 * Holds the alt-layer defaults: the toggle label, the length that load truncates it to, and the
 * starter keys that decodeAltKeys uses when nothing is saved or the saved JSON cannot be read.
 */
@file:JvmName("KeyboardSettingsKt")

package app.zendanix.keyboard

const val DEFAULT_ALT_TOGGLE = "?123"
const val MAX_ALT_TOGGLE_LENGTH = 4

/** Starter alt layer: common paths and shell operators. Up to 10. */
val DEFAULT_ALT_KEYS: List<AltKey> =
    listOf(
        AltKey("~/", HoldAction.Type("~/")),
        AltKey("../", HoldAction.Type("../")),
        AltKey("&&", HoldAction.Type(" && ")),
        AltKey("||", HoldAction.Type(" || ")),
        AltKey("|", HoldAction.Type(" | ")),
        AltKey(">>", HoldAction.Type(" >> ")),
        AltKey("2>&1", HoldAction.Type(" 2>&1")),
        AltKey("--", HoldAction.Type(" --")),
        AltKey("^C", HoldAction.Chord("C", ctrl = true)),
    )
