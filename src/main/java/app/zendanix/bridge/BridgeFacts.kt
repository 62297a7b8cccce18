package app.zendanix.bridge

/**
 * Everything the bridge commands need to know about the device, as two
 * abstract getters. Both getters are evaluated per request.
 */
interface BridgeFacts {
    fun interfaces(): List<BridgeIface>
    fun listeners(): List<BridgeListener>
}
