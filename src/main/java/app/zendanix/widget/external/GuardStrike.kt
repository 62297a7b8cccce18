package app.zendanix.widget.external

/** One recorded strike — a crash attributed to a plugin. */
data class GuardStrike(
    val pluginId: String,
    val atMs: Long,
    /** Cause label, e.g. "crash". */
    val kind: String,
)
