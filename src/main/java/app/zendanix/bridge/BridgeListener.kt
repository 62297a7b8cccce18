package app.zendanix.bridge

/** One listening TCP socket: the port the renderer publishes, the owning
 *  process when known, and [lan] true when it is rendered as bound to
 *  0.0.0.0. */
data class BridgeListener(
    val port: Int,
    val pid: Int?,
    val name: String?,
    val lan: Boolean,
)
