package app.zendanix.widget.probe

/**
 * Pure parsers for the local kernel TCP table. They do no I/O.
 */
object PortTableParser {

    private val WHITESPACE = Regex("\\s+")

    /**
     * Parses `/proc/net/tcp` / `/proc/net/tcp6` into `(port, inode)` pairs for
     * listening sockets (`st == 0A`).
     */
    fun parseListeners(tableText: String): List<Pair<Int, Long>> {
        val results = mutableListOf<Pair<Int, Long>>()
        for (line in tableText.lineSequence()) {
            val trimmed = line.trim()
            val columns = trimmed.split(WHITESPACE)
            // Blank and short rows are skipped; the header row passes here but fails the state
            // check.
            if (columns.size < 10) continue
            if (columns[3] != "0A") continue
            val localAddress = columns[1]
            val colon = localAddress.lastIndexOf(':')
            if (colon <= 0) continue
            // The port is the hex after the last colon, e.g. "0100007F:1F90" gives 8080.
            val localPort = localAddress.substring(colon + 1)
                .toIntOrNull(16) ?: continue
            val inode = columns[9].toLongOrNull() ?: continue
            results.add(localPort to inode)
        }
        return results
    }

    /**
     * Returns the contents of a `/proc/[pid]/stat` `comm` field, taken from
     * the first `(` through the final `)`.
     */
    fun parseComm(statText: String): String? {
        val open = statText.indexOf('(')
        // Using the last ')' keeps names that contain ')' whole, e.g. "12 (a) b) S" yields "a) b".
        val close = statText.lastIndexOf(')')
        if (open < 0 || close <= open) return null
        return statText.substring(open + 1, close)
    }
}
