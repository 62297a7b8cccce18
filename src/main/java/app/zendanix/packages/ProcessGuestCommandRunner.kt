/*
 * Turns a launch spec into a GuestProcess whose waitFor blocks until the process exits or times
 * out and returns the exit code with both outputs. Output is read on two daemon threads started
 * right after launch, before waitFor is called. A spec that cannot start yields a process that
 * reports the reason with a null exit code instead of throwing.
 */
package app.zendanix.packages

import app.zendanix.runtime.RuntimeProcessLauncher
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs a [RuntimeProcessLauncher.LaunchSpec] as a host process (stdin from /dev/null) and collects
 * its stdout and stderr on two threads, so a chatty command never blocks on a full pipe.
 */
class ProcessGuestCommandRunner : GuestCommandRunner {
    override fun start(spec: RuntimeProcessLauncher.LaunchSpec): GuestProcess {
        val process = try {
            RuntimeProcessLauncher.processBuilder(spec)
                .redirectInput(File("/dev/null"))
                .redirectErrorStream(false)
                .start()
        } catch (e: Exception) {
            val reason = "could not start ${spec.guestLabel}: ${e.message ?: e.javaClass.simpleName}"
            // waitFor returns the start error with a null exit code and empty output, and destroy
            // does nothing.
            return object : GuestProcess {
                override fun waitFor(timeoutMs: Long?) = ExecResult(null, "", "", reason)
                override fun destroy() = Unit
            }
        }
        // Draining starts before any wait, so the child never blocks writing to a full pipe.
        val stdout = drain(process.inputStream)
        val stderr = drain(process.errorStream)
        return object : GuestProcess {
            override fun waitFor(timeoutMs: Long?): ExecResult {
                val finished = if (timeoutMs == null) {
                    process.waitFor()
                    true
                } else {
                    process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
                }
                if (!finished) {
                    // On timeout the drain threads are not joined; the outputs hold whatever had
                    // been read so far.
                    process.destroyForcibly()
                    return ExecResult(null, stdout.text(), stderr.text(), "timed out after $timeoutMs ms: ${spec.guestLabel}")
                }
                // Joining waits for the rest of the buffered output after the exit, so the
                // returned text is complete.
                stdout.thread.join()
                stderr.thread.join()
                return ExecResult(process.exitValue(), stdout.text(), stderr.text())
            }

            override fun destroy() {
                process.destroyForcibly()
            }
        }
    }

    private class Drain(val thread: Thread, private val buffer: StringBuilder) {
        /**
         * Synchronized because the drain thread may still be appending while the timeout path
         * reads.
         */
        fun text(): String = synchronized(buffer) { buffer.toString() }
    }

    private fun drain(input: InputStream): Drain {
        val buffer = StringBuilder()
        // Daemon threads do not keep the process alive if a stream never ends.
        val t = thread(isDaemon = true, name = "guest-command-drain") {
            input.bufferedReader().use { reader ->
                val chunk = CharArray(8192)
                while (true) {
                    // A read error ends the loop like end of stream, keeping the text read so far.
                    val n = runCatching { reader.read(chunk) }.getOrDefault(-1)
                    if (n < 0) break
                    synchronized(buffer) { buffer.append(chunk, 0, n) }
                }
            }
        }
        return Drain(t, buffer)
    }
}
