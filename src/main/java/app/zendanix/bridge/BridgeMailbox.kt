package app.zendanix.bridge

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * The host half of ZendaNix's host bridge.
 *
 * Guest shims submit requests through files in a directory inside the
 * rootfs (the guest reaches it at [GuestShims.GUEST_DIR]). A request is one
 * file in `req/`, its first line the command and the rest the arguments; the
 * answer is one file in `resp/` that a POSIX shell can read: exit-code line,
 * stderr-line-count line, stderr, stdout.
 *
 * Requests are untrusted input: names are filtered, sizes are bounded, and
 * the text is handed to [BridgeCommands] rather than to a shell.
 */
class BridgeMailbox(
    private val dir: File,
    private val facts: BridgeFacts,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    val req: File = File(dir, "req")
    val resp: File = File(dir, "resp")
    val tmp: File = File(dir, "tmp")

    /** Create the directories and try to set their permissions. */
    fun ensureDirs() {
        for (directory in listOf(dir, req, resp, tmp)) {
            if (!directory.isDirectory) directory.mkdirs()
            // Best effort, per directory: a failure leaves the permissions as they are.
            runCatching { Files.setPosixFilePermissions(directory.toPath(), PosixFilePermissions.fromString("")) }
        }
    }

    /**
     * Handle every request currently waiting in `req/`, oldest first: each
     * request file is deleted and its answer published to `resp/` under the
     * same name. Returns how many requests were answered.
     */
    @Synchronized
    fun processPending(): Int {
        val pending = (req.listFiles() ?: return 0)
            .filter { it.isFile }
            .sortedBy { it.lastModified() }
        var answered = 0
        for (file in pending) {
            // Anything that isn't a request name is discarded.
            if (!NAME.matches(file.name)) {
                file.delete()
                continue
            }
            if (file.length() > MAX_REQUEST_BYTES) {
                file.delete()
                continue
            }
            val text = try {
                file.readText()
            } catch (_: Exception) {
                file.delete()
                continue
            }
            file.delete()

            val reply = BridgeCommands.handle(text, facts)
            try {
                val staged = File(tmp, file.name)
                staged.writeText(reply.encode())
                Files.move(
                    staged.toPath(),
                    File(resp, file.name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
                answered++
            } catch (_: Exception) {
                // Couldn't publish this answer: leave it, the guest times out.
            }
        }
        return answered
    }

    /** Delete requests older than [REQUEST_TTL_MS] and responses and staged files older than [RESPONSE_TTL_MS]. */
    @Synchronized
    fun sweep() {
        val now = clock()
        req.listFiles()?.forEach { if (now - it.lastModified() > REQUEST_TTL_MS) it.delete() }
        resp.listFiles()?.forEach { if (now - it.lastModified() > RESPONSE_TTL_MS) it.delete() }
        tmp.listFiles()?.forEach { if (now - it.lastModified() > RESPONSE_TTL_MS) it.delete() }
    }

    companion object {
        const val MAX_REQUEST_BYTES = 4096L
        const val REQUEST_TTL_MS = 30000L
        const val RESPONSE_TTL_MS = 60000L

        // The pattern a request file name must match to be handled.
        val NAME = Regex("")
    }
}
