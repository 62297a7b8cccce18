package app.zendanix.jobs

/**
 * The validating, lock-guarded registry behind [PluginJobs], kept android-free
 * so its policy (validation, caps, expiry, stop delegation) is unit-testable
 * without a Service or Context.
 *
 * - **Validation**: `owner` matches the plugin-id shape; labels are
 *   control-stripped and length-capped.
 * - **Caps**: a hard global [MAX_JOBS] bound and an optional auto-expiry passed
 *   to [begin] (capped to [MAX_LIFETIME_MS]), so a crashed/forgetful plugin
 *   can't leave a job lit forever.
 * - **Stop delegation**: the optional [Entry.onStop] is run by [requestStopAll]
 *   so the operator's stop reaches the plugin's own cancel.
 *
 * Threading: every method is one lock-guarded critical section.
 */
internal class JobRegistry(private val clock: () -> Long = System::currentTimeMillis) {

    private class Entry(val job: PluginJob, val onStop: (() -> Unit)?)

    private val lock = Any()
    private val entries = LinkedHashMap<Long, Entry>() // insertion-ordered snapshot
    private var nextId = 1L

    /**
     * Record a job under [owner] and return its host-minted positive id, or `-1`
     * when refused (bad owner id, or the global cap is reached). The optional
     * [onStop] is invoked ONLY by [requestStopAll] — never by [end] or a
     * natural expiry. Prunes any expired entries first, so expiry is honoured on
     * every read/touch without a timer.
     */
    fun begin(
        owner: String,
        label: String,
        expiresAfterMs: Long? = null,
        onStop: (() -> Unit)? = null,
    ): Long = synchronized(lock) {
        // Owner is checked before pruning, so a refused call neither prunes nor uses up an id.
        if (!OWNER.matches(owner)) return -1L
        pruneLocked()
        // Pruning first means the cap counts only unexpired jobs, so expired ones free their slots
        // here.
        if (entries.size >= MAX_JOBS) return -1L // hard global cap
        // One clock read is the base for both start and expiry. A 0 or negative expiresAfterMs
        // becomes 1 ms; 10 days becomes 24 h.
        val now = clock()
        // Ids only ever increase and are never reused, so they stay positive and can never equal
        // the -1 refusal value.
        val id = nextId++
        val job = PluginJob(
            id = id,
            owner = owner,
            label = cleanLabel(label),
            startedAtMs = now,
            expiresAtMs = expiresAfterMs?.coerceIn(1, MAX_LIFETIME_MS)?.plus(now),
        )
        entries[id] = Entry(job, onStop)
        id
    }

    /**
     * Clear job [id]. A no-op for an unknown/already-ended/expired id. Removes
     * ONLY [id] and never runs its [Entry.onStop].
     */
    fun end(id: Long): Boolean = synchronized(lock) {
        entries.remove(id) != null
    }

    /** Snapshot of live (unexpired) jobs in start order. */
    fun snapshot(): List<PluginJob> = synchronized(lock) {
        pruneLocked()
        entries.values.map { it.job }
    }

    val count: Int
        get() = synchronized(lock) {
            pruneLocked()
            entries.size
        }

    /**
     * Operator STOP: collect every provided [Entry.onStop] and run them OUTSIDE
     * the lock (so a callback may safely re-enter [end]/[count]); a failing
     * callback is ignored. Returns the entry count taken BEFORE the callbacks
     * run (null-stop entries still count). Entries are not removed here.
     */
    fun requestStopAll(): Int {
        // The count is read in the same lock section that collects the callbacks, so every
        // entry counts, whether or not it has a stop callback.
        val (stops, n) = synchronized(lock) {
            pruneLocked()
            entries.values.mapNotNull { it.onStop } to entries.size
        }
        // The callbacks run with no lock held, and one that throws does not stop the rest.
        stops.forEach { runCatching { it() } }
        return n
    }

    private fun pruneLocked() {
        val now = clock()
        // An entry expires at its expiry instant, not after it, because the test is expiresAtMs <=
        // now.
        entries.values.removeAll { entry -> entry.job.expiresAtMs != null && entry.job.expiresAtMs <= now }
    }

    companion object {
        const val MAX_JOBS = 32

        /** Defense-in-depth ceiling on a plugin-requested auto-expiry (24 h). */
        const val MAX_LIFETIME_MS = 24L * 60 * 60 * 1000

        const val MAX_LABEL = 60
        private val OWNER = Regex("^[A-Za-z0-9._-]{1,64}$")

        /** Strip control characters and cap the length of a plugin-supplied label. */
        fun cleanLabel(raw: String): String {
            val noControls = buildString {
                for (c in raw) {
                    // Keeps every char from space upward except DEL, so tabs and newlines are
                    // dropped too.
                    if (c >= ' ' && c != '\u007f') append(c)
                }
            }.trim()
            // Trims before the 60-char cut. A label that is empty after stripping becomes
            // "Background job".
            return noControls.take(MAX_LABEL).ifEmpty { "Background job" }
        }
    }
}
