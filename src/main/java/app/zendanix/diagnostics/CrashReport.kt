/*
 * Builds the plain-text crash artifact from caller-supplied values: a header with time, thread and
 * the plugin on screen (or "none"), then each breadcrumb line in the given order, then the stack
 * trace, cut to MAX_CHARS.
 */
package app.zendanix.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A readable crash artifact. */
object CrashReport {

    /** Upper bound on the report length; longer reports are truncated. */
    const val MAX_CHARS = 24_000

    fun format(
        atMs: Long,
        thread: String,
        activePlugin: String?,
        crumbs: List<String>,
        stack: String,
    ): String {
        // A fresh formatter per call shares no state between threads; it formats in the device's
        // default time zone.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(atMs))
        val sb = StringBuilder()
        sb.appendLine("ZendaNix crash report")
        sb.appendLine("time: $ts")
        sb.appendLine("thread: $thread")
        sb.appendLine("plugin on screen: ${activePlugin ?: "none"}")
        sb.appendLine()
        sb.appendLine("--- last ${crumbs.size} events (oldest first) ---")
        crumbs.forEach { sb.appendLine(it) }
        sb.appendLine()
        sb.appendLine("--- uncaught exception ---")
        sb.append(stack)
        // The cut happens before the marker is appended, so a truncated report is 24,000 + 13 =
        // 24,013 chars, and it may end mid-line.
        return if (sb.length <= MAX_CHARS) sb.toString()
        else sb.substring(0, MAX_CHARS) + "\n…(truncated)"
    }
}
