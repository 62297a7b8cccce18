package app.zendanix.keyboard

import android.content.Context
import android.hardware.input.InputManager

/**
 * Scans the InputDevice list (via [InputManager]) for an attached physical
 * alphabetic keyboard. The classification core is [isExternalKeyboardDevice];
 * this is the thin Android-API glue. Returns false when the input service is
 * unavailable.
 */
object ExternalKeyboardScanner {
    fun hasExternalKeyboard(context: Context): Boolean {
        // The safe cast turns a null or unexpected service into false instead of throwing.
        val inputManager =
            context.getSystemService(Context.INPUT_SERVICE) as? InputManager
                ?: return false
        // An empty id list yields false. Ids whose device lookup returns null are skipped, and the
        // scan stops at the first match.
        return inputManager.inputDeviceIds.any { id ->
            val device = inputManager.getInputDevice(id) ?: return@any false
            isExternalKeyboardDevice(
                sources = device.sources,
                keyboardType = device.keyboardType,
                isVirtual = device.isVirtual,
            )
        }
    }
}
