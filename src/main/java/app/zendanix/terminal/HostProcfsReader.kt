/*
 * Builds a snapshot of running processes by scanning the numeric directories under a proc
 * filesystem root and parsing each one's stat, cmdline and exe entries. snapshot lists the pids,
 * and readProcess combines readStat, readArgv and readExe into one ProcfsProcess. Any pid whose
 * stat cannot be read or parsed is dropped rather than failing the whole scan. The root defaults
 * to /proc, but any directory with the same layout works.
 */
package app.zendanix.terminal

import java.io.File

class HostProcfsReader(
    private val procRoot: String = "/proc",
) : ProcfsReader {
    override fun snapshot(): ProcfsSnapshot? {
        // Null means the root could not be listed at all, which differs from an empty snapshot.
        // The digit-only filter also accepts an empty name, hence the isNotEmpty check.
        val names = try {
            File(procRoot)
                .list { _, name -> name.all { it in '0'..'9' } }
                ?.filter { it.isNotEmpty() }
                ?: return null
        } catch (_: SecurityException) {
            return null
        }

        val processes = buildList(names.size) {
            for (name in names) {
                // A digit string too long for Int is skipped here.
                val pid = name.toIntOrNull() ?: continue
                readProcess(pid)?.let(::add)
            }
        }
        return ProcfsSnapshot(processes)
    }

    private fun readProcess(pid: Int): ProcfsProcess? {
        // Only the stat file is required; argv and exe may each be null independently.
        val stat = readStat(pid) ?: return null
        return ProcfsProcess(
            pid = pid,
            ppid = stat.second,
            pgid = stat.third,
            state = stat.first,
            argv = readArgv(pid),
            exePath = readExe(pid),
            startTicks = stat.fourth,
        )
    }

    private fun readStat(pid: Int): Quadruple<Char, Int, Int, Long>? {
        val raw = try {
            File("$procRoot/$pid/stat").readText()
        } catch (_: Exception) {
            return null
        }
        // The command name may contain spaces or parentheses, so fields start after the last ')'.
        val closeComm = raw.lastIndexOf(')')
        if (closeComm < 0 || closeComm == raw.length) return null

        // After the ')', fields[0] is the state, [1] the ppid, [2] the pgid and [19] the start
        // time in clock ticks, so fewer than 20 fields is rejected.
        val fields = raw.substring(closeComm + 1).trim().split(whitespace)
        if (fields.size < 20) return null

        val state = fields[0].firstOrNull() ?: return null
        val ppid = fields[1].toIntOrNull() ?: return null
        val pgid = fields[2].toIntOrNull() ?: return null
        val startTicks = fields[19].toLongOrNull() ?: return null
        return Quadruple(state, ppid, pgid, startTicks)
    }

    private fun readArgv(pid: Int): List<String>? {
        val bytes = try {
            File("$procRoot/$pid/cmdline").readBytes()
        } catch (_: Exception) {
            return null
        }
        // An empty cmdline yields an empty list, not null; null is kept for an unreadable file.
        if (bytes.isEmpty()) return emptyList()
        // Arguments are NUL-separated with a trailing NUL, so "ls\0-l\0" splits to [ls, -l, ""]
        // and the empty tail is dropped.
        val parts = String(bytes).split('\u0000')
        return if (parts.isNotEmpty() && parts.last().isEmpty()) parts.dropLast(1) else parts
    }

    private fun readExe(pid: Int): String? {
        val procLink = "$procRoot/$pid/exe"
        val resolved = try {
            File(procLink).canonicalPath
        } catch (_: Exception) {
            return null
        }
        // canonicalPath follows the exe link; getting the link path itself back means it was not
        // resolved, and that is reported as null.
        return resolved.takeIf { it != procLink }
    }

    private data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D,
    )

    private companion object {
        val whitespace: Regex = "\\s+".toRegex()
    }
}
