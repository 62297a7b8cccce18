package app.zendanix.widget.ssh

object KnownHosts {
    /**
     * Matches only a bracketed host followed by digits, so a bare `host:22` does not count.
     */
    private val PORTED = Regex("""^\[[^\]]+\]:\d+$""")

    private val WHITESPACE = Regex("\\s+")

    fun stats(text: String): KnownHostsStats {
        // `|1|` is the OpenSSH HashKnownHosts marker.
        var hashed = 0
        var ported = 0
        var entries = 0
        text.lines().forEach { line ->
            val trimmed = line.trim()
            // Blank lines and comment lines are not counted as entries.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
            entries += 1
            val first = trimmed.split(WHITESPACE).firstOrNull().orEmpty()
            if (first.startsWith("|1|")) {
                // A hashed line counts as an entry, but it skips the port check, so it is never
                // counted as ported.
                hashed += 1
                return@forEach
            }
            // OpenSSH writes non-default ports as `[host]:port`.
            // A line counts once, however many of its hosts carry a port.
            if (first.split(',').any { token -> PORTED.matches(token) }) {
                ported += 1
            }
        }
        return KnownHostsStats(entries = entries, hashed = hashed, ported = ported)
    }
}
