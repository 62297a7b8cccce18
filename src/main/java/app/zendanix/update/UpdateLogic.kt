package app.zendanix.update

import java.util.Locale

/**
 * Pure decision logic for the update checker.
 */
object UpdateLogic {

    /** 6 hours between background checks. */
    const val CHECK_INTERVAL_MS: Long = 6L * 60L * 60L * 1000L

    /**
     * Whether a background check is due. A non-positive [lastCheckMs] counts as due;
     * clock skew backwards (now < last) counts as due so a wrong system clock can't
     * disable update checks forever.
     */
    fun isCheckDue(lastCheckMs: Long, nowMs: Long, intervalMs: Long = CHECK_INTERVAL_MS): Boolean {
        // A value of zero or less means no check has run yet. A "now" earlier than "last" means
        // the clock moved backwards.
        if (lastCheckMs <= 0L || nowMs < lastCheckMs) return true
        // Exactly one interval elapsed counts as due, e.g. last 1,000 and now 21,601,000.
        return nowMs - lastCheckMs >= intervalMs
    }

    /**
     * Parses release-note markdown into short bullet lines for the dialog: strips list
     * markers, drops empty lines, and caps both line count and line length.
     */
    fun noteLines(notes: String, maxItems: Int = 12): List<String> =
        notes.lineSequence()
            .map { it.trim().trimStart('-', '*', '•', '#', '+', '·').trim() }
            .filter { it.isNotEmpty() }
            .map { if (it.length > 240) it.take(237) + "…" else it }
            .take(maxItems)
            .toList()

    /** Human download size, e.g. "42.5 MB"; "" for unknown sizes. */
    fun sizeText(bytes: Long): String {
        if (bytes <= 0L) return ""
        // The MB threshold is 1,048,576 bytes, e.g. 44,564,480 bytes shows as "42.5 MB".
        val mib = bytes / (1024.0 * 1024.0)
        // Below that, KB rounds up, so 1,025 bytes shows as "2 KB".
        return if (mib >= 1.0) String.format(Locale.US, "%.1f MB", mib)
        else "${bytes / 1024 + (if (bytes % 1024 > 0) 1 else 0)} KB"
    }

    /**
     * Whether a system update notification should fire: only for offerings newer than
     * the newest one already notified.
     */
    fun shouldNotify(offeredVersionCode: Int, lastNotifiedVersionCode: Int): Boolean =
        offeredVersionCode > lastNotifiedVersionCode
}
