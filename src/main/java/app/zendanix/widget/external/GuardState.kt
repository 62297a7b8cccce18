/*
 * Immutable snapshot of strikes, quarantine times, the exit cursor and the plugin markers.
 */
package app.zendanix.widget.external

data class GuardState(
    val strikes: List<GuardStrike> = emptyList(),
    val quarantined: Map<String, Long> = emptyMap(),
    val lastExitProcessedMs: Long = 0L,
    val activeMarker: String? = null,
    val pendingMarker: String? = null
)
