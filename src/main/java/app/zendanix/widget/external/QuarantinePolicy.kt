package app.zendanix.widget.external

/**
 * Pure strike/quarantine decisions, free of storage and I/O. Every function
 * returns new values rather than mutating its inputs.
 */
object QuarantinePolicy {
    /** This many strikes within [WINDOW_MS] ⇒ quarantine. */
    const val THRESHOLD = 3

    /** The rolling window strikes are counted in (24 h, in milliseconds). */
    const val WINDOW_MS = 24L * 60 * 60 * 1000

    /** Maximum number of raw strikes kept. */
    const val MAX_STRIKES = 60

    /**
     * The strikes for [pluginId] that still count, in one new list (no side
     * effect). A strike is inside the window when `0 <= nowMs - at <=` [WINDOW_MS];
     * a strike from the future relative to [nowMs] is ignored rather than counted.
     */
    fun recent(strikes: List<GuardStrike>, pluginId: String, nowMs: Long): List<GuardStrike> =
        strikes.filter { it.pluginId == pluginId && nowMs - it.atMs in 0..WINDOW_MS }

    /** True when [pluginId] is not yet quarantined and has reached [THRESHOLD] within [WINDOW_MS]. */
    fun shouldQuarantine(state: GuardState, pluginId: String, nowMs: Long): Boolean =
        pluginId !in state.quarantined &&
            recent(state.strikes, pluginId, nowMs).size >= THRESHOLD
}
