package app.zendanix.keyboard

import android.os.SystemClock

/**
 * Latency instrument for keyboard taps.
 *
 * Records how long each tap spends from `MotionEvent.ACTION_DOWN` until the
 * first dispatch that follows it. Samples land in a fixed-capacity ring and
 * are summarised as a single line via [snapshot].
 *
 * The ring has no synchronization; fixed-capacity arrays keep recording
 * allocation-free.
 */
object KeyboardLatencyProbe {

    // A sample only writes the two LongArrays below; oldest entries are
    // overwritten once full.
    private const val CAPACITY = 64

    /** Uptime of the last ACTION_DOWN, or 0 when none is awaiting a first hand-off. */
    private var pendingDownTime = 0L

    private val downTimes = LongArray(CAPACITY)
    private val deltas = LongArray(CAPACITY)
    private var head = 0
    private var filled = 0

    /** Marks a tap's ACTION_DOWN, awaiting its first dispatch. */
    fun onTouchDown(eventTimeUptimeMs: Long) {
        pendingDownTime = eventTimeUptimeMs
    }

    /**
     * Records the delta since the pending ACTION_DOWN into the ring, if this is
     * the first hand-off since that down. [nowUptimeMs] injectable for tests.
     */
    fun onFirstDispatch(nowUptimeMs: Long = SystemClock.uptimeMillis()) {
        val downAt = pendingDownTime
        // 0 means no down is pending, so only the first dispatch after each down is recorded.
        if (downAt == 0L) return
        pendingDownTime = 0L
        // Clamped so an injected clock earlier than the down cannot store a negative delta.
        val ms = (nowUptimeMs - downAt).coerceAtLeast(0L)
        downTimes[head] = downAt
        deltas[head] = ms
        // The 65th sample wraps head to 0 and overwrites the oldest entry, while filled stays at
        // 64.
        head = (head + 1) % CAPACITY
        if (filled < CAPACITY) filled += 1
    }

    /**
     * No first dispatch will follow the pending down, so drop it so it can't
     * be mis-paired.
     */
    fun onNoDispatch() { pendingDownTime = 0L }

    /**
     * The recorded samples as a summary: sample count `n`, p50, p95 and max,
     * or "no samples" when the ring is empty.
     */
    fun snapshot(): String {
        if (filled == 0) return "no samples"
        // Until the ring is full, head started at 0, so slots 0 until filled are exactly the
        // written samples.
        val sorted = deltas.copyOf(filled).also { it.sort() }
        // The index is floored. With 64 samples, p50 reads index 31 and p95 reads index 59 (63 ×
        // 0.95 = 59.85).
        fun pct(p: Double) = sorted[((sorted.size - 1) * p).toInt()]
        return "n=${sorted.size} p50=${pct(0.50)}ms p95=${pct(0.95)}ms max=${sorted.last()}ms"
    }

    /** Resets the ring (and any pending down) so a probe can start a fresh window. */
    fun clear() {
        // The arrays are not zeroed; filled alone bounds what snapshot reads.
        head = 0
        filled = 0
        pendingDownTime = 0L
    }

    private const val LOG_TAG = "KB-Feel"
}
