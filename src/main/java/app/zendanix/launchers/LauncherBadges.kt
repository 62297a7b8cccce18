package app.zendanix.launchers

import java.util.Locale

/**
 * Pure helper for dealing icon badges to launcher tiles.
 *
 * Each name gets a deterministic initial taken from its letters and digits,
 * grown one character at a time until it is not already used by an earlier
 * entry (compared case-insensitively) or the name is exhausted.
 */
object LauncherBadges {
    /**
     * Assign a badge to each [names] entry, in order.
     *
     * Algorithm: keep only the letters/digits of the name; start with one
     * character and grow while the badge is already used by an earlier entry
     * and the name still has characters left. A name without letters or digits
     * gets "?". Badges are returned with the first character uppercased:
     * e.g. "claude" -> "C", then "Cl", then "Cla".
     */
    fun assign(names: List<String>): List<String> {
        val used = HashSet<String>()
        val out = ArrayList<String>(names.size)
        for (name in names) {
            // Every name without letters or digits gets "?", since it cannot grow.
            val clean = name.filter { it.isLetterOrDigit() }.ifEmpty { "?" }
            var badge = clean.take(1)
            var len = 1
            // Comparison ignores case, so "Cl" blocks "cl". Growth stops when the name runs out,
            // so duplicates can remain: names "a" and "A" both get "A".
            while (badge.uppercase(Locale.ROOT) in used && len < clean.length) {
                len++
                badge = clean.take(len)
            }
            // Capitalize the first char for the badge look ("books.toy" -> "B").
            if (badge.isNotEmpty()) {
                badge = badge[0].uppercaseChar() + badge.substring(1)
            }
            out += badge
            // The badge is stored uppercased to match the check in the loop.
            used += badge.uppercase(Locale.ROOT)
        }
        return out
    }
}
