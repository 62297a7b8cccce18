package app.zendanix.bridge

/** A bridge address: an IPv4/IPv6 host plus prefix length and optional broadcast. */
data class BridgeAddr(
    val ip: String,
    val prefix: Int,
    val broadcast: String? = null,
)
