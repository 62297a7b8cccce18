package app.zendanix.packages

/**
 * Parse-only logic for the Packages screen. No process execution, no
 * [ExecResult] handling, no UI state: pure functions on strings.
 */
object AptOutputParser {
    /**
     * Format string for the lightweight batched query that the
     * Packages screen uses to discover which of its dynamic catalog
     * entries are already installed. Emits one line per package in
     * the form `name|status|version`.
     */
    const val QUERY_FORMAT: String = "\${Package}|\${db:Status-Abbrev}|\${Version}\\n"

    /**
     * Expects `name/suite version arch` with optional `[flags]`; group 2 is the version. Header
     * lines such as "Listing..." fail to match and are dropped.
     */
    private val LIST_LINE = Regex("^([a-z0-9][a-z0-9+.-]*)/\\S+\\s+(\\S+)\\s+\\S+(\\s+\\[.*])?$")
    private val NAME = Regex("^[a-z0-9][a-z0-9+.-]*$")

    /**
     * distinctBy keeps the first line for each name, so a package listed twice yields one hit.
     */
    fun parseList(output: String): List<PackageSearchResult> =
        output.lineSequence()
            .mapNotNull { line -> parseListLine(line) }
            .distinctBy { it.name }
            .toList()

    fun parseListLine(line: String): PackageSearchResult? {
        val match = LIST_LINE.matchEntire(line.trim()) ?: return null
        return PackageSearchResult(
            name = match.groupValues[1],
            candidateVersion = match.groupValues[2],
            null,
        )
    }

    /**
     * Ranks search hits for the Packages search dropdown:
     * exact name -> starts-with -> contains -> other. Within each bucket
     * hits are ordered alphabetically by lower-cased name.
     */
    fun rankSearchHits(
        hits: List<PackageSearchResult>,
        query: String,
    ): List<PackageSearchResult> {
        val needle = query.trim().lowercase()
        // A blank query returns the hits in their original order, unsorted.
        if (needle.isEmpty()) return hits
        fun rank(name: String): Int = when {
            name == needle -> 0
            name.startsWith(needle) -> 1
            name.contains(needle) -> 2
            else -> 3
        }
        // sortedBy is stable, so sorting by rank after the alphabetical sort keeps names
        // alphabetical within each rank. Swapping the two calls would lose the rank order.
        return hits
            .sortedBy { it.name.lowercase() }
            .sortedBy { rank(it.name.lowercase()) }
    }

    /**
     * Parses lines from [QUERY_FORMAT]'s output into a map keyed by
     * package name. Each line is three columns separated by `|`. Only
     * lines whose second status character is `i` (installed) are kept;
     * lines with a malformed shape (e.g. unexpected extra `|`, an invalid
     * package name or a blank version) are dropped silently.
     */
    fun parseQuery(output: String): Map<String, String> =
        output.lineSequence()
            .mapNotNull { line ->
                val parts = line.trim().split('|')
                // Package names cannot contain `|`, so any extra column means a malformed line.
                if (parts.size != 3) return@mapNotNull null
                val (name, status, version) = parts
                if (!isValidPackageName(name)) return@mapNotNull null
                // The second Status-Abbrev character is the current state: `ii` is kept, `rc` is
                // dropped.
                if (status.length < 2 || status[1] != 'i') return@mapNotNull null
                if (version.isBlank()) return@mapNotNull null
                // If a name repeats, toMap keeps the last version.
                name to version
            }
            .toMap()

    fun isValidPackageName(name: String): Boolean = NAME.matches(name)

    /**
     * Allows 1 to 64 lowercase characters; unlike NAME, a leading `+`, `.` or `-` passes.
     */
    fun isValidSearchQuery(query: String): Boolean =
        query.isNotEmpty() && query.length <= 64 && query.matches(Regex("^[a-z0-9+.-]+$"))
}
