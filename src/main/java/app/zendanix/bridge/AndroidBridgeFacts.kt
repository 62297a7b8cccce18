package app.zendanix.bridge

import app.zendanix.widget.probe.ServerProbe
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket

/**
 * The one real [BridgeFacts]. Interfaces come straight from
 * [NetworkInterface.getNetworkInterfaces]. Listeners come from probing: we take
 * the [ServerProbe] snapshot (which already carries pid+name) and attempt a TCP
 * connect to each port on the first private IPv4 address of an up, non-loopback
 * interface. A connect that completes marks the listener as reachable on that
 * address. The result is cached for [CACHE_MS].
 */
class AndroidBridgeFacts : BridgeFacts {

    private val lock = Any()
    private val probe by lazy { ServerProbe() }
    private var cached: List<BridgeListener> = emptyList()
    private var cachedAt: Long = 0L

    override fun interfaces(): List<BridgeIface> = try {
        NetworkInterface.getNetworkInterfaces()
            ?.toList()
            ?.map { ni ->
                BridgeIface(
                    index = ni.index,
                    name = ni.name,
                    up = runCatching { ni.isUp }.getOrDefault(false),
                    loopback = runCatching { ni.isLoopback }.getOrDefault(false),
                    multicast = runCatching { ni.supportsMulticast() }.getOrDefault(false),
                    mtu = runCatching { ni.mtu }.getOrDefault(1500),
                    addrs = ni.interfaceAddresses.mapNotNull { ia ->
                        val host = ia.address?.hostAddress ?: return@mapNotNull null
                        BridgeAddr(
                            ip = host.substringBefore('%'),
                            prefix = ia.networkPrefixLength.toInt(),
                            broadcast = ia.broadcast?.hostAddress,
                        )
                    },
                )
            }
            .orEmpty()
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * Callers serialize on the lock, and each port can hold it for up to 500 ms of connect
     * timeout.
     */
    override fun listeners(): List<BridgeListener> = synchronized(lock) {
        val now = System.currentTimeMillis()
        // The first call always probes because cachedAt starts at 0. Within 3000 ms of the last
        // probe the cached list is returned. If the clock steps backwards, the difference goes
        // negative and the stale list is kept.
        if (now - cachedAt >= CACHE_MS) {
            // When no private IPv4 address exists, lan is null and every listener reports false
            // without any connect attempt.
            val lan = interfaces()
                .filter { !it.loopback && it.up }
                .flatMap { it.addrs }
                .map { it.ip }
                .firstOrNull { isPrivateV4(it) }
            cached = probe.snapshot().map { ln ->
                BridgeListener(
                    port = ln.port,
                    pid = ln.pid,
                    name = ln.processName,
                    lan = lan != null && connects(lan, ln.port),
                )
            }
            // This stores the time the probe started, so slow connects use up part of the cache
            // window.
            cachedAt = now
        }
        cached
    }

    /** True if a TCP connect to ip:port completes within 500ms. */
    private fun connects(ip: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(ip, port), 500); true }
    } catch (_: Exception) {
        false
    }

    /** RFC1918 private IPv4 check. */
    private fun isPrivateV4(ip: String): Boolean {
        val p = ip.split('.').mapNotNull { it.toIntOrNull() }
        // IPv6 strings have no dots and split into one part, so they fail here.
        if (p.size != 4) return false
        return p[0] == 10 ||
            (p[0] == 172 && p[1] in 16..31) ||
            (p[0] == 192 && p[1] == 168)
    }

    companion object {
        const val CACHE_MS = 3_000L
    }
}
