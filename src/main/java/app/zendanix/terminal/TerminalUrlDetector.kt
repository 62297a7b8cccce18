package app.zendanix.terminal

/** Finds the URL under a touched cell of terminal rows joined by wrapping. */
object TerminalUrlDetector {
    private val URL = Regex("""(?:https?|ftp|file)://[^\s<>"'`]+""")
    private const val TRAILING = ".,;:!?'\")]}>"

    /**
     * [segments] are consecutive screen rows where each one but the last wraps into the next,
     * [columnsPerSegment] the screen width. Returns the URL covering [column] of row [segment],
     * or null.
     */
    fun findAt(segments: List<String>, columnsPerSegment: Int, segment: Int, column: Int): String? {
        if (segment !in segments.indices || column < 0) return null
        // A wrapped row is full width; a shorter one lost trailing blanks, so pad it back.
        val joined = segments.dropLast(1).joinToString("") { it.padEnd(columnsPerSegment) } + segments.last()
        val offset = segment * columnsPerSegment + column
        for (match in URL.findAll(joined)) {
            val url = trimEnd(match.value)
            if (offset >= match.range.first && offset < match.range.first + url.length) return url
        }
        return null
    }

    /** Drops trailing punctuation, keeping a closing bracket the URL itself opened. */
    private fun trimEnd(url: String): String {
        var end = url.length
        while (end > 0 && url[end - 1] in TRAILING) {
            val c = url[end - 1]
            val open = when (c) { ')' -> '('; ']' -> '['; '}' -> '{'; else -> null }
            if (open != null && url.substring(0, end).count { it == open } >= url.substring(0, end).count { it == c }) break
            end--
        }
        return url.substring(0, end)
    }
}
