/*
 * Compose effect result whose disposal clears the file chooser host set on CompanionWebHost.
 */
package app.zendanix.ui.companion

import androidx.compose.runtime.DisposableEffectResult
import app.zendanix.companion.CompanionWebHost

class ClearFileChooserHost() : DisposableEffectResult {
    override fun dispose() {
        CompanionWebHost.setFileChooserHost(null)
    }
}
