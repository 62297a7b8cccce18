package app.zendanix.files

import java.io.IOException
import java.io.OutputStream

/**
 * A write that lands whole or not at all: bytes go to [output] (a temporary file or stream), then
 * [commit] puts them in place, or [abort] drops them.
 */
class AtomicWriteSession(
    val output: OutputStream,
    private val onCommit: () -> Unit,
    private val onAbort: () -> Unit,
) {
    private var finished = false

    @Throws(IOException::class)
    fun commit() {
        check(!finished) { "write already finished" }
        finished = true
        try {
            output.close()
            onCommit()
        } catch (e: IOException) {
            onAbort()
            throw e
        }
    }

    fun abort() {
        if (finished) return
        finished = true
        runCatching { output.close() }
        onAbort()
    }
}
