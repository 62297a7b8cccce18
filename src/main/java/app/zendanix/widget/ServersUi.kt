package app.zendanix.widget

import app.zendanix.widget.probe.ServerInfo

/**
 * The roster card's content state.
 */
internal sealed interface ServersUi {
    /** Probe in flight, nothing to show yet. */
    data object Probing : ServersUi

    /** The probed servers. */
    data class Ready(
        val servers: List<ServerInfo>,
    ) : ServersUi

    /** The servers are unavailable. */
    data object Unavailable : ServersUi

    /** The probe itself is unavailable. */
    data object ProbeUnavailable : ServersUi
}
