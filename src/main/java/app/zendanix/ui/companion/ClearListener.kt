package app.zendanix.ui.companion

import androidx.compose.runtime.DisposableEffectResult
import app.zendanix.companion.CompanionWebHost

/**
 * Compose effect result whose disposal clears the listener set on CompanionWebHost.
 */
class ClearListener() : DisposableEffectResult {
    override fun dispose() {
        CompanionWebHost.setListener(null)
    }
}
