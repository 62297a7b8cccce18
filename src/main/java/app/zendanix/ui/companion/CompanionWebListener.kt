/*
 * Routes page events from CompanionWebHost into the companion view model. Titles go into the
 * pageTitles map. Visit starts, main-frame errors and renderer loss are each recorded per defId.
 */
package app.zendanix.ui.companion

import android.net.Uri
import app.zendanix.companion.CompanionViewModel
import app.zendanix.companion.CompanionWebHost

internal class CompanionWebListener(
    private val viewModel: CompanionViewModel,
) : CompanionWebHost.Listener {
    override fun onTitleReceived(
        defId: String,
        title: String,
    ) {
        // Adding a pair builds a new map and replaces any earlier title for the same defId.
        // Assigning that new map lets state observers see the change.
        viewModel.pageTitles.value = viewModel.pageTitles.value + (defId to title)
    }

    override fun onExternalLinkUnhandled(uri: Uri) {
        super.onExternalLinkUnhandled(uri)
    }

    override fun onVisitStarted(
        defId: String,
        url: String,
    ) {
        viewModel.recordLastUrl(defId, url)
    }

    override fun onMainFrameError(
        defId: String,
        description: String,
    ) {
        viewModel.recordMainFrameError(defId, description)
    }

    override fun onRendererGone(defId: String) {
        viewModel.recordRendererGone(defId)
    }
}
