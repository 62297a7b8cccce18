package app.zendanix.bridge

import java.io.File
import java.io.IOException

/**
 * The guest half of the host bridge: shell scripts installed into the rootfs
 * that forward requests to the host through the mailbox.
 *
 * Only `ss` and `ip` get a shim, and the `ip` shim forwards only address
 * dumps; every other `ip` command runs the real binary. A file counts as one
 * of ours when it contains [MARKER].
 */
object GuestShims {
    const val GUEST_DIR = "/run/zendanix/bridge"
    const val VERSION = 1

    // Marks a file as one of our shims.
    const val MARKER = "# zendanix-shim"

    /** The shared caller: submit a request file and block briefly for the answer. */
    private val CALL = """
        ps_call() {
          B="${'$'}{PS_BRIDGE_DIR:-$GUEST_DIR}"
          [ -d "${'$'}B/req" ] && [ -d "${'$'}B/resp" ] && [ -d "${'$'}B/tmp" ] || return 127
          id="${'$'}${'$'}.$(date +%s%N 2>/dev/null || date +%s)"
          printf '%s\n' "${'$'}@" > "${'$'}B/tmp/${'$'}id" 2>/dev/null || return 127
          mv "${'$'}B/tmp/${'$'}id" "${'$'}B/req/${'$'}id" 2>/dev/null || return 127
          i=0
          while [ ! -f "${'$'}B/resp/${'$'}id" ]; do
            i=${'$'}((i + 1))
            if [ "${'$'}i" -gt 100 ]; then rm -f "${'$'}B/req/${'$'}id"; return 127; fi
            sleep 0.05
          done
          f="${'$'}B/resp/${'$'}id"
          code=${'$'}(head -n 1 "${'$'}f")
          n=${'$'}(sed -n 2p "${'$'}f")
          [ "${'$'}{n:-0}" -gt 0 ] && sed -n "3,${'$'}((2 + n))p" "${'$'}f" >&2
          tail -n +${'$'}((3 + ${'$'}{n:-0})) "${'$'}f"
          rm -f "${'$'}f"
          return "${'$'}{code:-1}"
        }
    """.trimIndent()

    val SS = """
        #!/bin/sh
        $MARKER $VERSION
        # ss: Android blocks /proc/net for apps, so ZendaNix answers from what the app can verify.
        ${CALL.replace("\n", "\n        ")}
        ps_call ss "${'$'}@"
        rc=${'$'}?
        [ "${'$'}rc" -eq 127 ] && echo "ss: the ZendaNix host bridge is not available" >&2
        exit "${'$'}rc"
    """.trimIndent() + "\n"

    val IP = """
        #!/bin/sh
        $MARKER $VERSION
        # ip addr: netlink is blocked for apps, so ZendaNix answers; every other ip command is the real one.
        ${CALL.replace("\n", "\n        ")}
        real_ip() {
          if [ -n "${'$'}PS_REAL_IP" ]; then exec "${'$'}PS_REAL_IP" "${'$'}@"; fi
          if [ -x /bin/busybox ]; then exec /bin/busybox ip "${'$'}@"; fi
          exec /sbin/ip "${'$'}@"
        }
        sub=""
        for a in "${'$'}@"; do
          case "${'$'}a" in -*) ;; *) sub="${'$'}a"; break ;; esac
        done
        case "${'$'}sub" in
          a|addr|address) ;;
          *) real_ip "${'$'}@" ;;
        esac
        case " ${'$'}* " in
          *" add "*|*" del "*|*" delete "*|*" flush "*|*" change "*|*" replace "*|*" label "*) real_ip "${'$'}@" ;;
        esac
        ps_call ip-addr "${'$'}@"
        rc=${'$'}?
        [ "${'$'}rc" -eq 127 ] && real_ip "${'$'}@"
        exit "${'$'}rc"
    """.trimIndent() + "\n"

    val FILES: List<Pair<String, String>> = listOf(
        "usr/local/bin/ss" to SS,
        "usr/local/bin/ip" to IP,
    )

    /**
     * Install (and repair) the shims under [rootfs]. A file is written only
     * when it is missing or carries the marker and differs from the current
     * shim — never over a file without a marker. Returns the relative paths
     * that were written.
     */
    @Throws(IOException::class)
    fun install(rootfs: File): List<String> {
        val written = mutableListOf<String>()
        for ((relative, body) in FILES) {
            val file = File(rootfs, relative)
            val current = if (file.isFile) runCatching { file.readText() }.getOrNull() else null
            when {
                current == body -> Unit
                current != null && !current.contains(MARKER) -> {
                    // Not ours. This is a user rootfs; leave their file alone.
                }
                else -> {
                    file.parentFile?.mkdirs()
                    file.writeText(body)
                    file.setExecutable(true, false)
                    written += relative
                }
            }
        }
        return written
    }
}
