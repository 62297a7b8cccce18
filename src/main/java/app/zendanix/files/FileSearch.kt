package app.zendanix.files

/** Finds entries by name under a folder of an area. */
object FileSearch {
    const val MAX_RESULTS = 500

    /** One hit: where it is, its name and kind. */
    data class SearchResult(val path: AreaPath, val name: String, val kind: EntryKind)

    /** The hits of one search; [truncated] when it stopped at [MAX_RESULTS], [cancelled] when a newer search took over. */
    data class SearchOutcome(
        val query: String,
        val results: List<SearchResult>,
        val truncated: Boolean = false,
        val cancelled: Boolean = false,
    )

    /**
     * Walks [root] of [area] breadth-first for names holding [raw] (any case). Folders that can't
     * be read are skipped; [cancelled] is asked before each folder.
     */
    fun search(area: StorageArea, root: AreaPath, raw: String, cancelled: () -> Boolean): SearchOutcome {
        val query = raw.trim()
        if (query.isEmpty()) return SearchOutcome(query, emptyList())
        val needle = query.lowercase()
        val results = mutableListOf<SearchResult>()
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            if (cancelled()) return SearchOutcome(query, results, cancelled = true)
            val dir = queue.removeFirst()
            val entries = runCatching { area.list(dir) }.getOrNull() ?: continue
            for (entry in entries.sortedBy { it.name.lowercase() }) {
                val path = ExplorerOps.composeChild(dir, entry.name)
                if (entry.name.lowercase().contains(needle)) {
                    results += SearchResult(path, entry.name, entry.kind)
                    if (results.size >= MAX_RESULTS) return SearchOutcome(query, results, truncated = true)
                }
                if (entry.kind == EntryKind.DIRECTORY && area.stat(path)?.kind == EntryKind.DIRECTORY && !isLink(area, path)) {
                    queue.addLast(path)
                }
            }
        }
        return SearchOutcome(query, results)
    }

    /** Links to folders are listed but not walked into (they may loop or leave the area). */
    private fun isLink(area: StorageArea, path: AreaPath): Boolean =
        (area as? LocalStorageArea)?.fileFor(path)?.toPath()?.let { java.nio.file.Files.isSymbolicLink(it) } == true
}
