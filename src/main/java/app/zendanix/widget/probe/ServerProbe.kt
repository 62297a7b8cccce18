package app.zendanix.widget.probe

import android.os.Process

/** Pid of this process, or 0 when it cannot be read. */
fun currentProcessPid(): Int =
    try {
        Process.myPid()
    } catch (_: Throwable) {
        // Catching Throwable means any failure, even an Error, yields 0 rather than propagating.
        0
    }
