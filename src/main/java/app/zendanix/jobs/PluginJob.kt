package app.zendanix.jobs

/**
 * One in-flight unit of background work a plugin reported, as surfaced to the
 * operator (the notification's job count/summary). [id] is a host-minted,
 * positive, monotonically increasing handle the owning plugin passes back to end
 * the job; [owner] is the plugin id it was registered under; [label] is the short
 * operator-facing name (already control-stripped and length-capped by the
 * registry); [startedAtMs] is the host-clock epoch when it began; [expiresAtMs],
 * when non-null, is the host-clock epoch at which the entry auto-clears so a
 * crashed/forgetful plugin can't leave a job lit forever.
 */
internal data class PluginJob(
    val id: Long,
    val owner: String,
    val label: String,
    val startedAtMs: Long,
    val expiresAtMs: Long?,
)
