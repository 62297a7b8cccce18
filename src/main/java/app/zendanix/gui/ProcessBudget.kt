package app.zendanix.gui

import java.io.File

/**
 * Process-count watchdog.
 *
 * Pure by construction: [count] is a tree walk over a plain process list, so
 * the warn/over classification can be checked without a device. Only [scan]
 * touches /proc.
 */
object ProcessBudget {

    /** Count at which the level becomes [Level.OVER]. */
    const val ANDROID_LIMIT = 32

    /** Count at which the level becomes [Level.NEAR]. */
    const val WARN_AT = 24

    data class Proc(val pid: Int, val ppid: Int)

    /**
     * Number of processes reachable through PPID edges from [appPid] and from
     * pid 1 (orphans reparented to init), excluding [appPid] itself.
     */
    fun count(procs: List<Proc>, appPid: Int): Int {
        val children = HashMap<Int, MutableList<Int>>()
        for (proc in procs) children.getOrPut(proc.ppid) { mutableListOf() }.add(proc.pid)
        val members = HashSet<Int>()
        val queue = ArrayDeque<Int>()
        queue.add(appPid)
        drain(queue, children, appPid, members)
        queue.add(1)
        drain(queue, children, appPid, members)
        return members.size
    }

    /** Walk the children edges into [members], never re-entering the app pid. */
    private fun drain(
        queue: ArrayDeque<Int>,
        children: Map<Int, List<Int>>,
        appPid: Int,
        members: HashSet<Int>,
    ) {
        while (queue.isNotEmpty()) {
            val pid = queue.removeLast()
            for (child in children[pid].orEmpty()) {
                if (child != appPid && members.add(child)) queue.add(child)
            }
        }
    }

    /**
     * Read every live process's (pid, ppid) from [procRoot] (/proc by
     * default). The parse anchors on the LAST ')' so spaces inside comm do not
     * shift the fields. A process whose stat cannot be read is skipped.
     */
    fun scan(procRoot: File = File("/proc")): List<Proc> {
        val dirs = procRoot.listFiles { f -> f.isDirectory && f.name.all(Char::isDigit) }
            ?: return emptyList()
        val out = ArrayList<Proc>(dirs.size)
        for (dir in dirs) {
            val pid = dir.name.toIntOrNull() ?: continue
            val stat = runCatching { File(dir, "stat").readText() }.getOrNull() ?: continue
            val afterComm = stat.lastIndexOf(')')
            if (afterComm < 0 || afterComm + 2 >= stat.length) continue
            // Fields after comm: state ppid pgrp ...
            val fields = stat.substring(afterComm + 2).split(' ')
            val ppid = fields.getOrNull(1)?.toIntOrNull() ?: continue
            out.add(Proc(pid, ppid))
        }
        return out
    }

    /** The persisted record line: `count peak nowMs`, space-separated. */
    fun record(count: Int, peak: Int, nowMs: Long): String = "$count $peak $nowMs"

    /** Just the count + peak pair from a record, or null if it cannot be parsed. */
    fun parseRecord(text: String?): Pair<Int, Int>? {
        val parts = text?.trim()?.split(' ') ?: return null
        if (parts.size < 2) return null
        val count = parts[0].toIntOrNull() ?: return null
        val peak = parts[1].toIntOrNull() ?: return null
        return count to peak
    }

    enum class Level { OK, NEAR, OVER }

    /** Classify a count against the two thresholds. */
    fun level(count: Int): Level = when {
        count >= ANDROID_LIMIT -> Level.OVER
        count >= WARN_AT -> Level.NEAR
        else -> Level.OK
    }
}
