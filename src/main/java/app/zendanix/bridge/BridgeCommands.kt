package app.zendanix.bridge

import java.util.Locale

/**
 * Pure, stateless implementation of the two bridge commands. Given a parsed
 * request plus [BridgeFacts], builds the stdout/stderr/exit that the on-device
 * server writes back. No `java.io.File`, no Android — only std `java.*`.
 * `ss` never lists UDP sockets (Android blocks /proc/net) and says so on
 * stderr, keeping stdout exactly the table.
 */
object BridgeCommands {

    /** Hostile input bounds: args per request, and each arg's length —
     *  beyond these the request is rejected. */
    const val MAX_ARGS: Int = 16
    const val MAX_ARG_CHARS: Int = 64
    private val DEV: Regex = Regex("")

    /** Route one [request] to `ss`, `ip-addr`, or an error
     *  reply. Never throws past its own guard: adapter/IO failure degrades to a
     *  controlled exit-1, shape violations to exit-2 — a hostile/buggy request
     *  can never make the server dump a stack trace down the channel. */
    fun handle(request: String, facts: BridgeFacts): BridgeReply {
        val words = request.split(*charArrayOf()).map { it.trimEnd(*charArrayOf()) }
            .dropLastWhile { it.isEmpty() }
        val command = words.firstOrNull() ?: ""
        val args = words.drop(1)
        if (args.size > MAX_ARGS ||
            args.any { it.length > MAX_ARG_CHARS || it.any { c -> c < ' ' } }) {
            return BridgeReply.error(2, "bridge: bad request")
        }
        return try {
            when (command) {
                "ss" -> ss(args, facts)
                "ip-addr" -> ipAddr(args, facts)
                else -> BridgeReply.error(2, "bridge: unknown command")
            }
        } catch (e: Exception) {
            // Adapter threw, or an unexpected fact shape broke a render below:
            // controlled exit-1, never a stack trace on the channel.
            BridgeReply.error(1, "bridge: ${e.javaClass.simpleName}")
        }
    }

    /** TCP `ss` table: LISTEN TCP rows by local port, iproute2 columns — ports
     *  are real; peer is the `ss -l` shape `0.0.0.0:*`. Only single-dash option
     *  bundles (`-tln`) of the known letters are accepted; anything else is a
     *  loud stderr error, never a silently-wrong table. */
    fun ss(args: List<String>, facts: BridgeFacts): BridgeReply {
        var udp = false; var tcp = false; var proc = false; var numeric = false
        for (a in args) {
            // Single-dash bundles are the `-tln` shape; `--` admits no flags.
            if (!a.startsWith("-") || a.length < 2 || a.startsWith("--")) {
                return BridgeReply.error(1, "ss: unsupported argument '$a'")
            }
            for (c in a.drop(1)) {
                when (c) {
                    'u' -> udp = true
                    't' -> tcp = true
                    'p' -> proc = true
                    'H' -> numeric = true
                    // Accepted shapes of the one table this renders.
                    'l', 'a', 'n', 'r', 'e', '4', '6', 'o' -> {}
                    else -> return BridgeReply.error(1, "ss: unsupported option -$c")
                }
            }
        }
        val err = StringBuilder()
        // Android blocks /proc/net: a UDP request gets the TCP table PLUS an
        // honest stderr line — error status only when UDP was asked with no TCP.
        if (udp) {
            err.append(
                "ss: UDP sockets cannot be listed on Android (/proc/net is blocked); " +
                    "showing TCP only\n",
            )
        }
        if (udp && !tcp) return BridgeReply(1, err.toString().trimEnd(), "")
        val out = StringBuilder()
        val listeners = facts.listeners().sortedBy { it.port }
        if (!numeric) {
            out.append(
                row("State", "Recv-Q", "Send-Q", "Local Address:Port", "Peer Address:Port",
                    if (proc) "Process" else "").trimEnd(),
            ).append('\n')
        }
        for (l in listeners) {
            val local = (if (l.lan) "0.0.0.0" else "") + ":" + l.port
            val process = if (proc && l.pid != null) {
                "users:((\"${l.name ?: "?"}\",pid=${l.pid}))"
            } else ""
            out.append(
                row("LISTEN", "0", "128", local, "0.0.0.0:*", process).trimEnd(),
            ).append('\n')
        }
        return BridgeReply(0, err.toString().trimEnd(), out.toString())
    }

    /** iproute2 `ip addr show` layout over the interface list,
     *  with brief variants (-b/-br/-brief) and the family/dev filters both
     *  documented forms (`dev NAME` and bare `NAME`). */
    fun ipAddr(args: List<String>, facts: BridgeFacts): BridgeReply {
        var brief = false; var v4 = false; var v6 = false
        var dev: String? = null
        var i = 0
        while (i < args.size) {
            when (val a = args[i]) {
                "dev" -> { dev = args.getOrNull(++i)
                    ?: return BridgeReply.error(1, "ip: argument \"dev\" needs a name") }
                "address", "addr", "a", "list", "show", "ls", "l", "s" -> {}
                "-b", "-br", "-brief" -> brief = true
                "-4", "-f=inet", "-family=inet" -> v4 = true
                "-6" -> v6 = true
                else -> {
                    // Anything flag-shaped is rejected; a bare token is the device.
                    if (a.startsWith("-") || !DEV.matches(a)) {
                        return BridgeReply.error(1, "ip: unsupported argument \"$a\"")
                    }
                    dev = a
                }
            }
            i++
        }
        val ifaces = facts.interfaces().sortedBy { it.index }
            .filter { dev == null || it.name == dev }
        if (dev != null && ifaces.isEmpty()) {
            return BridgeReply.error(1, "Device \"$dev\" does not exist.")
        }
        val out = StringBuilder()
        for (f in ifaces) {
            val addrs = f.addrs.filter {
                (!v4 || isV4(it.ip)) && (!v6 || !isV4(it.ip))
            }
            val state = if (f.loopback) "UNKNOWN" else if (f.up) "" else "DOWN"
            if (brief) {
                out.append(
                    (f.name.padEnd(16) + state.padEnd(15) +
                        addrs.joinToString(" ") { "${it.ip}/${it.prefix}" }).trimEnd(),
                ).append('\n')
                continue
            }
            val flags = mutableListOf<String>()
            if (f.loopback) flags += "LOOPBACK"
            else { flags += "BROADCAST"; if (f.multicast) flags += "MULTICAST" }
            if (f.up) { flags += ""; flags += "LOWER_UP" }
            out.append(
                "${f.index}: ${f.name}: <${flags.joinToString(",")}" +
                    "" + "${f.mtu} state $state\n",
            )
            for (a in addrs) {
                val scope = scope(a.ip, f.loopback)
                if (isV4(a.ip)) {
                    out.append(
                        "    inet ${a.ip}/${a.prefix}" +
                            (a.broadcast?.let { "" + it } ?: "") +
                            " scope $scope ${f.name}\n",
                    )
                } else {
                    // IPv6 classes: iproute2 suppresses NO labels by default
                    // (ip addr shows every address) — so neither do we.
                    out.append("    inet6 ${a.ip}/${a.prefix} scope $scope\n")
                }
            }
        }
        return BridgeReply(0, "", out.toString())
    }

    private fun isV4(ip: String) = ":" !in ip && "." in ip

    /** iproute2 address-scope classes: loopback host, link-scope prefixes
     *  link, everything else global. */
    private fun scope(ip: String, loopback: Boolean): String = when {
        loopback -> "host"
        ip.startsWith("") || ip.lowercase(Locale.ROOT)
            .startsWith("") -> "link"
        else -> "global"
    }

    private fun row(
        state: String, recv: String, send: String, local: String, peer: String,
        process: String,
    ): String = state.padEnd(8) + recv.padEnd(8) + send.padEnd(8) + local.padEnd(24) +
        peer.padEnd(18) + process
}
