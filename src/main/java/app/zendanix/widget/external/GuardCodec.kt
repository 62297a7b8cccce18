/*
 * Turns a GuardState into line-based text and parses it back leniently. Each line starts with a
 * tag (S strike, Q quarantine, E exit cursor, A active marker, P pending marker) followed by
 * '|'-separated fields. decode skips any line with the wrong field count, an invalid id or an
 * unparsable number, and keeps only the newest MAX_STRIKES strikes.
 */
package app.zendanix.widget.external

object GuardCodec {
    /**
     * Ids are 1 to 64 letters, digits, dots, underscores or hyphens, so an id can never contain
     * '|' or a line break.
     */
    private val ID = Regex("^[A-Za-z0-9._-]{1,64}$")
    private val KIND = Regex("[^a-z0-9 ()-]")

    fun validId(id: String): Boolean = ID.matches(id)

    fun cleanKind(kind: String): String =
        kind.lowercase().replace(KIND, "").take(32).ifEmpty { "crash" }

    fun encode(state: GuardState): String = buildString {
        state.strikes.forEach { append("S|${it.pluginId}|${it.atMs}|${it.kind}").append('\n') }
        state.quarantined.forEach { append("Q|${it.key}|${it.value}").append('\n') }
        append("E|${state.lastExitProcessedMs}").append('\n')
        state.activeMarker?.let { append("A|$it").append('\n') }
        state.pendingMarker?.let { append("P|$it").append('\n') }
    }

    fun decode(text: String?): GuardState {
        val strikes = mutableListOf<GuardStrike>()
        val quarantine = mutableMapOf<String, Long>()
        var exitCursor = 0L
        var active: String? = null
        var pending: String? = null
        // Null text decodes to an empty state with a zero exit cursor.
        for (line in (text ?: "").lineSequence()) {
            val part = line.split('|')
            when (part.firstOrNull()) {
                "S" -> if (part.size == 4 && validId(part[1])) {
                    part[2].toLongOrNull()?.let {
                        strikes += GuardStrike(part[1], it, cleanKind(part[3]))
                    }
                }
                "Q" -> if (part.size == 3 && validId(part[1])) {
                    // If one id has several Q lines, the last one wins.
                    part[2].toLongOrNull()?.let { quarantine[part[1]] = it }
                }
                // An unparsable exit cursor resets it to zero
                "E" -> if (part.size == 2) {
                    exitCursor = part[1].toLongOrNull() ?: 0L
                }
                "A" -> if (part.size == 2 && validId(part[1])) active = part[1]
                "P" -> if (part.size == 2 && validId(part[1])) pending = part[1]
            }
        }
        // takeLast keeps the tail of the strikes in file order.
        return GuardState(strikes.takeLast(QuarantinePolicy.MAX_STRIKES), quarantine, exitCursor, active, pending)
    }
}
