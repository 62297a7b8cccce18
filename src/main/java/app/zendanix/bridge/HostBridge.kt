package app.zendanix.bridge

import android.os.FileObserver
import java.io.File
import java.util.concurrent.Executors

/**
 * Owns the mailbox for the lifetime of one proot environment: ensures the
 * directories, installs the guest shims, then watches `req/` and answers on a
 * single background thread.
 *
 * Events are only hints: [BridgeMailbox.processPending] drains the whole
 * directory each time, and one pass also runs at start so requests already
 * waiting are answered without an event.
 */
object HostBridge {

    private var observer: FileObserver? = null
    private var mailbox: BridgeMailbox? = null

    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "host-bridge").apply { isDaemon = true }
    }

    @Synchronized
    fun start(rootfs: File, facts: BridgeFacts = AndroidBridgeFacts()) {
        if (observer != null) return

        val mailbox = BridgeMailbox(File(rootfs, GuestShims.GUEST_DIR.removePrefix("/")), facts)
        mailbox.ensureDirs()
        runCatching { GuestShims.install(rootfs) }
        this.mailbox = mailbox

        // MOVED_TO is what the guest's `mv` of the finished request file
        // produces; CLOSE_WRITE covers files written in place.
        val watched = object : FileObserver(
            mailbox.req.absolutePath,
            MOVED_TO or CLOSE_WRITE,
        ) {
            override fun onEvent(event: Int, path: String?) {
                if (path == null) return
                worker.execute {
                    runCatching {
                        mailbox.processPending()
                        mailbox.sweep()
                    }
                }
            }
        }.apply { startWatching() }
        observer = watched

        // Startup pass on the worker: anything already in the mailbox must
        // not wait for an event.
        worker.execute {
            runCatching {
                mailbox.processPending()
                mailbox.sweep()
            }
        }
    }

    @Synchronized
    fun stop() {
        observer?.stopWatching()
        observer = null
        mailbox = null
    }
}
