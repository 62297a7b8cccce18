package app.zendanix.keyboard

/** One step of a haptic pulse: play [ms] long at [amplitude]. */
data class Pulse(val ms: Long, val amplitude: Int)
