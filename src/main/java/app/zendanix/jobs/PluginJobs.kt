package app.zendanix.jobs

import android.content.Context
import app.zendanix.terminal.TerminalService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.jvm.JvmStatic

/**
 * Process-wide, thread-safe registry of the background jobs plugins are driving
 * on this device. The validating core lives in the pure, unit-tested
 * [JobRegistry]; this is the android-touching singleton that publishes job
 * snapshots and nudges the [TerminalService].
 *
 * Every operation is one [JobRegistry] lock-guarded critical section and the
 * published list is a fresh snapshot.
 */
object PluginJobs {
    private val registry = JobRegistry()

    /**
     * This holds only what was last published. count and snapshot() prune on each read, so they
     * can drop an expired job before this flow does.
     */
    private val _jobs = MutableStateFlow<List<PluginJob>>(emptyList())

    internal val jobs: StateFlow<List<PluginJob>> = _jobs

    @JvmStatic
    val count: Int get() = registry.count

    internal fun snapshot(): List<PluginJob> = registry.snapshot()

    /**
     * Record a job under [owner] and return its host-minted positive id, or `-1`
     * when refused (bad owner id, or the global cap is reached). The optional
     * [onStop] is invoked by the operator's STOP — not by [end]. Publishes only
     * when the job was accepted.
     */
    @JvmStatic
    @JvmOverloads
    fun begin(
        context: Context,
        owner: String,
        label: String,
        expiresAfterMs: Long? = null,
        onStop: (() -> Unit)? = null,
    ): Long = registry.begin(owner, label, expiresAfterMs, onStop).also { id ->
        if (id > 0) publish(context)
    }

    /**
     * Clear job [id]. A no-op for an unknown/already-ended/expired id; publishes
     * only when something was removed.
     */
    @JvmStatic
    fun end(context: Context, id: Long) {
        // Nothing is published unless an entry was actually removed.
        if (registry.end(id)) publish(context)
    }

    /**
     * Operator STOP everything: invoke each job's plugin-provided stop callback so
     * the real work actually halts, then publish. Returns the job count taken
     * before the callbacks run.
     */
    @JvmStatic
    fun stopAll(context: Context): Int =
        registry.requestStopAll().also { publish(context) }

    /**
     * Publish a fresh snapshot to [jobs] and let the service reconcile with the
     * new job state.
     */
    private fun publish(context: Context) {
        // snapshot() prunes first, so expired jobs are left out of the published list.
        _jobs.value = registry.snapshot()
        // Failures while syncing the service are ignored.
        runCatching { TerminalService.syncWithSessionState(context.applicationContext) }
    }
}
