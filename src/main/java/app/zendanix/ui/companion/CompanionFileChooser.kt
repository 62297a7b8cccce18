/*
 * Connects CompanionWebHost file chooser requests to a Compose activity result launcher. Each
 * launch stores the web host's callback in shared state. It then opens the picker with a MIME type
 * taken from the accept filter.
 */
package app.zendanix.ui.companion

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.zendanix.companion.CompanionWebHost

internal class CompanionFileChooser(
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val chooserCallbackState: MutableState<((Uri?) -> Unit)?>,
) : CompanionWebHost.FileChooserHost {
    override fun launch(
        acceptType: String?,
        onResult: (Uri?) -> Unit,
    ) {
        // Set before launching. A second launch that comes before any result replaces the earlier
        // callback.
        chooserCallbackState.value = onResult
        // Only a real MIME type can be passed on; blank or extension-style filters accept anything.
        val mimeType =
            acceptType
                ?.takeUnless { it.isBlank() || it.startsWith(".") }
                ?.takeIf { it.contains('/') }
                ?: "*/*"
        filePicker.launch(mimeType)
    }
}
