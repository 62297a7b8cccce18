package app.zendanix.bridge

/** One interface and every address it carries; MULTICAST is only rendered
 *  when [multicast] is true. */
data class BridgeIface(
    val index: Int,
    val name: String,
    val up: Boolean,
    val loopback: Boolean,
    val multicast: Boolean,
    val mtu: Int,
    val addrs: List<BridgeAddr>,
)
