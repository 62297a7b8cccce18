package app.zendanix.widget

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.zendanix.widget.probe.ServerProbe

/**
 * Hoisted holder for the servers pane's UI state.
 */
internal class ServersState {
    /** The roster card's current content. */
    var ui: ServersUi by mutableStateOf(ServersUi.Probing)

    /**
     * The port whose detail sheet is open, or null for the roster.
     */
    var detailPort: Int? by mutableStateOf(null)

    /**
     * Plain field, not snapshot state: one ServerProbe per holder, created with it and never
     * replaced.
     */
    val probe: ServerProbe = ServerProbe()
}
