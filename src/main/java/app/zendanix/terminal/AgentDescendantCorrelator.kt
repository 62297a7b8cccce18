package app.zendanix.terminal

/**
 * Matches candidate [ProcfsProcess]es to a launch by the pane's recorded root pid,
 * using only the generic [ProcfsSnapshot].
 *
 * Pure and Android-free.
 */
object AgentDescendantCorrelator {

    /**
     * The set of pids that should be considered agent candidates for [rootPid]: every
     * process other than the root whose process group IS the root or which descends from
     * it by walking the `ppid` chain. Empty when [rootPid] is unknown (<= 0).
     */
    fun correlatedPids(snapshot: ProcfsSnapshot, rootPid: Int): Set<Int> {
        // A root pid of 0 or below is unknown, so nothing can correlate to it.
        if (rootPid <= 0) return emptySet()
        val byPid = snapshot.processes.associateBy { it.pid }
        val result = mutableSetOf<Int>()
        for (candidate in snapshot.processes) {
            // The root itself is never reported as its own candidate.
            if (candidate.pid == rootPid) continue
            // A member of the root's process group counts like a descendant.
            if (candidate.pgid == rootPid) {
                result.add(candidate.pid)
                continue
            }
            var ancestorPid = candidate.ppid
            // Walk up parents; bound the walk to avoid degenerate cycles.
            var guard = 0
            // The guard allows at most snapshot-size + 1 steps, so a ppid cycle cannot loop
            // forever.
            while (ancestorPid > 0 && guard <= byPid.size) {
                if (ancestorPid == rootPid) {
                    result.add(candidate.pid)
                    break
                }
                // A parent missing from the snapshot ends the walk, and the candidate is not
                // counted.
                val parent = byPid[ancestorPid] ?: break
                ancestorPid = parent.ppid
                guard++
            }
        }
        return result
    }
}
