package app.zendanix.keyboard

import android.view.InputDevice

/**
 * Whether a [android.view.InputDevice] represents a physical (non-virtual)
 * alphabetic keyboard, given its raw properties — the pure classification core
 * behind [ExternalKeyboardScanner.hasExternalKeyboard].
 *
 * The [sources] bitmask must include the full keyboard source bits,
 * [keyboardType] must be alphabetic, and the device must not be virtual.
 */
fun isExternalKeyboardDevice(
    sources: Int,
    keyboardType: Int,
    isVirtual: Boolean,
): Boolean {
    // The masked value must equal the whole SOURCE_KEYBOARD constant. A device sharing only some
    // of its bits fails the test.
    return (sources and InputDevice.SOURCE_KEYBOARD) ==
        InputDevice.SOURCE_KEYBOARD &&
        keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC &&
        !isVirtual
}
