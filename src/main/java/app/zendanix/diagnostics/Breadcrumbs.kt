package app.zendanix.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The forensic breadcrumb ring: a small in-memory ring of the last [MAX] events, written
 * into the next crash report.
 *
 * [activePlugin] is the plugin id currently on screen; it's the blame target for crashes.
 * PII hygiene: only what callers pass is recorded.
 */
object Breadcrumbs {

    /** Ring capacity; the oldest entry is dropped once it is full. */
    const val MAX = 80

    private val lock = Any()
    /**
     * Guarded by lock; readers get a copy through snapshot().
     */
    private val ring = ArrayDeque<String>()

    // SimpleDateFormat isn't thread-safe; notes may come from any thread.
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** The plugin id on screen right now (or null when no plugin surface is hosted). */
    @Volatile
    var activePlugin: String? = null

    /** Best-effort: callable from any thread, swallows its own failures. */
    @Suppress("TooGenericExceptionCaught")
    fun note(message: String, nowMs: Long = System.currentTimeMillis()) {
        try {
            // The timestamp is formatted under its own lock, so the ring lock is held only for the
            // deque update.
            val line = synchronized(stamp) { stamp.format(Date(nowMs)) } + " " + message
            synchronized(lock) {
                // Evict before adding so the size never exceeds MAX: the 81st note drops the first
                // one.
                if (ring.size >= MAX) ring.removeFirst()
                ring.addLast(line)
            }
        } catch (_: Throwable) {
            // never let forensics throw
        }
    }

    /** The ring, oldest->newest, as captured right now. */
    fun snapshot(): List<String> = synchronized(lock) { ring.toList() }

    /** Clears the ring and the active plugin. */
    internal fun reset() {
        synchronized(lock) { ring.clear() }
        // activePlugin is cleared outside the lock, so a concurrent reader may briefly see an
        // empty ring with the old plugin.
        activePlugin = null
    }
}
