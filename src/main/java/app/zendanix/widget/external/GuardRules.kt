/*
 * Pure transitions that return changed copies of GuardState. markActive and clearActive set and
 * clear the active marker. beginProcess moves a leftover active marker into pending. processExits
 * then charges exit records that are newer than the cursor, and whose reason
 * ExitReasons.blamesActivePlugin, to the pending plugin through recordStrike. recordStrike may
 * quarantine that plugin under QuarantinePolicy.
 */
package app.zendanix.widget.external

import app.zendanix.diagnostics.ExitReasons
import app.zendanix.diagnostics.ExitRecord

object GuardRules {
    fun markActive(state: GuardState, pluginId: String): GuardState =
        if (GuardCodec.validId(pluginId)) state.copy(activeMarker = pluginId) else state

    /**
     * A null id clears the marker unconditionally; otherwise it is cleared only when it names the
     * same plugin.
     */
    fun clearActive(state: GuardState, pluginId: String? = null): GuardState =
        if (pluginId == null || state.activeMarker == pluginId) state.copy(activeMarker = null) else state

    fun recordStrike(
        state: GuardState,
        pluginId: String,
        atMs: Long,
        kind: String
    ): GuardState {
        if (!GuardCodec.validId(pluginId)) return state
        val next = state.copy(
            strikes = (state.strikes + GuardStrike(pluginId, atMs, GuardCodec.cleanKind(kind)))
                .takeLast(QuarantinePolicy.MAX_STRIKES)
        )
        // The policy runs after the append, so the new strike counts toward the threshold.
        return if (QuarantinePolicy.shouldQuarantine(next, pluginId, atMs)) {
            // Stores the time of the triggering strike and overwrites any earlier quarantine time.
            next.copy(quarantined = next.quarantined + (pluginId to atMs))
        } else {
            next
        }
    }

    fun processExits(state: GuardState, exits: List<ExitRecord>): GuardState {
        val marker = state.pendingMarker
        var next = state
        // The strict comparison stops a record exactly at the cursor from being charged twice.
        val fresh = exits.filter { it.atMs > state.lastExitProcessedMs }
            .sortedBy { it.atMs }
        fresh.forEach { record ->
                if (marker != null && ExitReasons.blamesActivePlugin(record.reason)) {
                    next = recordStrike(next, marker, record.atMs, record.reasonName)
                }
            }
        // With cursor 100 and exits at 90, 120 and 150, the fresh exits are 120 and 150, so the
        // cursor becomes 150. With no fresh exits, the cursor stays unchanged.
        val cursor = fresh.maxOfOrNull { it.atMs } ?: state.lastExitProcessedMs
        // The pending marker is consumed even when no exit blamed it.
        return next.copy(lastExitProcessedMs = cursor, pendingMarker = null)
    }

    fun beginProcess(state: GuardState): GuardState =
        state.copy(activeMarker = null, pendingMarker = state.activeMarker ?: state.pendingMarker)

    /**
     * Drops all of the plugin's strikes, so counting restarts from zero.
     */
    fun reenable(state: GuardState, pluginId: String): GuardState =
        state.copy(
            quarantined = state.quarantined - pluginId,
            strikes = state.strikes.filterNot { it.pluginId == pluginId }
        )

    fun strikeCount(state: GuardState, pluginId: String, nowMs: Long): Int =
        QuarantinePolicy.recent(state.strikes, pluginId, nowMs).size
}
