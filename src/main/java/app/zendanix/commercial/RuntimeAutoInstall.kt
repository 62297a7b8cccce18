/*
 * Allows an install start only on a supported device whose runtime is NOT_INSTALLED or FAILED.
 */
package app.zendanix.commercial

import app.zendanix.runtime.RuntimeState

internal object RuntimeAutoInstall {
    fun shouldStart(
        state: RuntimeState,
        deviceSupported: Boolean,
    ): Boolean = deviceSupported && (
        state == RuntimeState.NOT_INSTALLED || state == RuntimeState.FAILED
    )
}
