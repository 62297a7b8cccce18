package app.zendanix.diagnostics

import android.content.Context
import app.zendanix.widget.external.PluginGuard
import java.io.File

/**
 * Uncaught-exception capture: wraps the prior default handler, best-effort writes a
 * readable [CrashReport] to `files/crash/last-crash.txt`, attributes the crash to the
 * plugin on screen, and only THEN defers to the prior handler. Failures while writing are
 * swallowed — the artifact must never take the crash path down further.
 */
object CrashReporter {

    private const val DIR = "crash"
    const val LAST_FILE = "last-crash.txt"

    @Volatile
    private var installed = false

    /** Installs once; subsequent calls are no-ops. */
    @Suppress("TooGenericExceptionCaught")
    fun install(context: Context) {
        if (installed) return
        // Set before swapping handlers so a repeat call can't wrap this handler around itself and
        // write the report twice.
        installed = true
        // Resolved at install so the crash path does no Context lookups.
        val dir = File(context.applicationContext.filesDir, DIR)
        // Captured before replacement so the handler can still hand the crash on to it.
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Read once so the report and the blame always name the same plugin, even if it
                // changes meanwhile.
                val active = Breadcrumbs.activePlugin
                // Noted before the snapshot so the crash line is the newest entry in the report;
                // with a full ring it evicts the oldest.
                Breadcrumbs.note("CRASH ${throwable.javaClass.name}: ${throwable.message}")
                // The result is ignored; if the directory is still missing, writeText throws and
                // the catch below absorbs it.
                dir.mkdirs()
                // Overwrites, so only the most recent crash is kept.
                File(dir, LAST_FILE).writeText(
                    CrashReport.format(
                        atMs = System.currentTimeMillis(),
                        thread = thread.name,
                        activePlugin = active,
                        crumbs = Breadcrumbs.snapshot(),
                        stack = throwable.stackTraceToString(),
                    ),
                )
                // A crash on screen blames that plugin.
                active?.let { PluginGuard.recordCrash(it) }
            } catch (_: Throwable) {
                // Crash path must never throw further.
            }
            // Preserve crash termination — the wrapper is advisory, not a swallower.
            prior?.uncaughtException(thread, throwable)
        }
    }

    /** The last capture, or null when there is none. */
    @Suppress("TooGenericExceptionCaught")
    fun last(context: Context): String? = try {
        // Same path install() writes to; readable even when install() never ran this session.
        File(File(context.applicationContext.filesDir, DIR), LAST_FILE)
            .takeIf { it.isFile }?.readText()
    } catch (_: Throwable) {
        // Any read failure is reported the same as no capture.
        null
    }
}
