package app.zendanix.gui

import android.content.Context
import app.zendanix.packages.PackageGateway
import app.zendanix.runtime.GuestEngine
import app.zendanix.runtime.GuestEngines
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeProcessLauncher
import app.zendanix.runtime.RuntimeState
import app.zendanix.runtime.RuntimeStorage
import app.zendanix.terminal.ShellEnvironment
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets

/**
 * Owns the lifecycle of ONE desktop session: a long-lived guest process that
 * runs [GUEST_SESSION_SCRIPT] inside the installed Linux environment.
 *
 * ### What one session is
 *
 * A single guest command ([defaultGuestCommand]) runs
 * `/extra/gui/native/session-desktop.sh` through `/bin/bash` with the guest
 * width and height. Apps are started into the same session with [launchApp].
 *
 * ### Readiness
 *
 * A best-effort probe watches for the compositor's
 * `$XDG_RUNTIME_DIR/$WAYLAND_DISPLAY` (`/tmp/ps-desktop/xdg/psgui`) socket and
 * the input relay's `var/lib/zendanix/gui/input.sock` inside the rootfs.
 * When both appear the phase flips to [Phase.Running]. The probe gives up
 * after [READINESS_TIMEOUT_MS].
 *
 * ### Threading
 *
 * [start] launches the guest child and returns immediately; one thread
 * watches the child's exit code and two threads drain stdout/stderr into the
 * ring buffer, so a chatty session can never wedge on a full pipe.
 */
class GuestDesktopSession(
    private val nativeLibraryDir: File,
    private val rootfsDir: File,
    private val prootTmpDir: File,
    private val packageCacheDir: File,
    private val sysDataBinds: List<String> = emptyList(),
    /** Per-user guest home (see [ShellEnvironment.homeDir]). */
    private val homeDir: File,
    /** Resolves the engine to launch with. Re-read on EVERY launch. */
    private val engineProvider: () -> GuestEngine = { GuestEngine.PROOT },
) {

    /** State machine for the desktop session process. */
    sealed interface Phase {
        /** Nothing running, or the session was stopped. */
        data object Idle : Phase
        /** [start] returned; waiting for the compositor and input sockets. */
        data object Starting : Phase
        /** Both sockets appeared — the desktop is up. */
        data object Running : Phase
        /** The session process ended or could not be started. [exitCode] is null if unknown. */
        data class Exited(val exitCode: Int?, val reason: String?) : Phase
    }

    private val phaseFlow = MutableStateFlow<Phase>(Phase.Idle)
    /** Lifecycle phase the UI renders from. */
    val phase: StateFlow<Phase> = phaseFlow.asStateFlow()

    // Volatile because start, stop, the exit watcher and the readiness thread all read or write it
    // on different threads.
    @Volatile private var process: Process? = null

    /** Whether a spawned desktop process is currently alive. */
    val processAlive: Boolean get() = process?.isAlive == true

    private val logLock = Any()
    // Guarded by logLock. It is written by the drain and app-output threads and read by
    // snapshotLog.
    private val logLines: ArrayDeque<String> = ArrayDeque()

    /** A consistent, bounded copy of the recent log lines. */
    fun snapshotLog(): List<String> = synchronized(logLock) { logLines.toList() }

    /**
     * Builds the launch spec for [guestCommand] with the engine from
     * [engineProvider], falling back to PROOT when that engine is rejected.
     */
    private fun buildSpec(guestCommand: List<String>): RuntimeProcessLauncher.LaunchSpec {
        fun specFor(
            argv: List<String>,
            engine: GuestEngine,
        ) = RuntimeProcessLauncher.buildSessionSpec(
            nativeLibraryDir = nativeLibraryDir.absolutePath,
            rootfsDir = rootfsDir,
            filesDir = homeDir,
            prootTmpDir = prootTmpDir,
            guestCommand = argv,
            packageCacheDir = packageCacheDir,
            sysDataBinds = sysDataBinds,
            null,
            engine = engine,
        )

        val engine = engineProvider()
        // PROOT gets no fallback. If PROOT itself is rejected, the exception reaches the caller,
        // and start() turns it into a reason.
        if (engine == GuestEngine.PROOT) return specFor(guestCommand, engine)
        return try {
            specFor(guestCommand, engine)
        } catch (e: IllegalArgumentException) {
            specFor(guestCommand, GuestEngine.PROOT)
        }
    }

    /**
     * Spawns the desktop session, or explains why it cannot.
     *
     * @param launchSpecOverride guest argv (exec form) to run instead of the
     *   default desktop.
     * @return null when the process was spawned, else a human-readable reason.
     */
    fun start(launchSpecOverride: List<String> = defaultGuestCommand()): String? {
        if (processAlive) return ALREADY_RUNNING
        // Never spawn a guest process outside a READY runtime.
        val runtimeState = RuntimeManager.state.value
        if (runtimeState != RuntimeState.READY) {
            return "the Linux environment is not READY (state: $runtimeState)"
        }
        val spec = try {
            buildSpec(launchSpecOverride)
        } catch (t: Throwable) {
            return "could not build the launch spec: ${t.message ?: t.javaClass.simpleName}"
        }
        log("starting desktop session: ${spec.guestLabel} (engine: ${spec.engine.name.lowercase()})")
        try {
            val builder = ProcessBuilder()
            builder.directory(File(spec.workingDirectory))
            // The child gets only spec.environment. Nothing from the app's own environment is
            // passed on.
            builder.environment().clear()
            for (entry in spec.environment) {
                val split = entry.indexOf('=')
                // An entry without '=' or with an empty name, such as "=x", is rejected. The outer
                // catch turns the rejection into an Exited phase with a reason.
                require(split > 0) { "malformed environment entry: $entry" }
                builder.environment()[entry.substring(0, split)] = entry.substring(split + 1)
            }
            // Never inherit the app's stdin; stdout and stderr stay on separate
            // pipes and are both drained into the log ring.
            builder.command(listOf(spec.executable) + spec.arguments.drop(1))
            builder.redirectInput(File("/dev/null"))
            // Keeping stderr separate means both streams must be drained, and the two drainStream
            // threads below do that. A pipe left unread can block the child once it fills.
            builder.redirectErrorStream(false)

            val started = builder.start()
            // The process is stored before any watcher starts, because the readiness loop stops at
            // once while processAlive is false.
            process = started
            // Starting is set before watchProcess runs, so even a child that exits at once ends in
            // Exited and is not overwritten by Starting.
            phaseFlow.value = Phase.Starting
            drainStream(started, stdout = true)
            drainStream(started, stdout = false)
            watchProcess(started)
            watchReadiness()
            return null
        } catch (t: Throwable) {
            val reason = "could not start the guest session: ${t.message ?: t.javaClass.simpleName}"
            // No process reference is stored here when builder.start throws, so processAlive keeps
            // its earlier value.
            phaseFlow.value = Phase.Exited(exitCode = null, reason = reason)
            return reason
        }
    }

    /**
     * Stops the desktop session without blocking the caller.
     *
     * The phase flips to [Phase.Idle] at once; a background thread then kills
     * the apps started via [launchApp], the session root process tree, and
     * finally the guest process itself.
     *
     * Exit-monitoring is NOT cancelled, but [Phase.Idle] makes whatever it
     * observes a no-op.
     */
    fun stop() {
        // With no process, stop does nothing, and the phase is left as it was.
        val target = process ?: return
        phaseFlow.value = Phase.Idle
        Thread(
            {
                // Each step is best-effort; a failure must not skip the next one.
                runCatching { killLaunchedApps() }
                runCatching { findSessionRootPid()?.let(this::killTree) }
                runCatching { target.destroyForcibly() }
            },
            "gui-session-stop",
        ).apply {
            // Daemon, so a teardown that is still running never keeps the runtime alive.
            isDaemon = true
            start()
        }
    }

    /**
     * Launches [command] (guest shell syntax) inside the running desktop
     * session, with the environment the apps need to find the compositor.
     *
     * Fire-and-forget: the app's output is drained into the app log and its
     * first lines into the ring log; a non-zero exit is logged too.
     *
     * @return null once the app was spawned, else a reason.
     */
    fun launchApp(command: String): String? {
        if (!processAlive) return "the desktop is not running"
        // exec replaces bash with the command, so the exit code from waitFor is the app's own.
        val execCommand =
            "exec $command"
        // The leading `: marker;` lets [killLaunchedApps] find this launch by its
        // command line; the rest exports the session's compositor environment.
        val envPrelude =
            ": $LAUNCH_MARKER; " +
                "export XDG_RUNTIME_DIR=/tmp/ps-desktop/xdg WAYLAND_DISPLAY=psgui; " +
                "DISPLAY=\$(cat /tmp/ps-desktop/display 2>/dev/null); " +
                "export DISPLAY=\${DISPLAY:-:0}; " +
                "export XDG_CONFIG_HOME=\"\${HOME:-/root}/.config\" " +
                "XDG_DATA_HOME=\"\${HOME:-/root}/.local/share\"; " +
                "export XDG_CACHE_HOME=\"\${HOME:-/root}/.cache\"; " +
                "export XAUTHORITY=/tmp/ps-desktop/xauthority; " +
                "[ -S /tmp/ps-desktop/xdg/bus ] && " +
                "export DBUS_SESSION_BUS_ADDRESS=unix:path=/tmp/ps-desktop/xdg/bus; " +
                "export CHROMIUM_USER_FLAGS='$CHROMIUM_COMPAT_FLAGS'; " +
                "export $FIREFOX_NO_SANDBOX_ENV; " +
                "[ -f /tmp/ps-desktop/gpu.env ] && . /tmp/ps-desktop/gpu.env; " +
                // Dark GTK theme and the session's X resources.
                "export GTK_THEME=Adwaita:dark " +
                "XENVIRONMENT=/tmp/ps-desktop/Xresources; " +
                // Keep GSettings in key files.
                "export GSETTINGS_BACKEND=keyfile; " +
                // Session helper binaries come first on PATH.
                "export PATH=/extra/gui/native/bin:\$PATH; " +
                // Start in HOME, falling back to /.
                "cd \"\$HOME\" 2>/dev/null || cd /; "
        val spec = try {
            // The prelude is part of the bash -c argument, so LAUNCH_MARKER shows up in the
            // launched process's command line.
            buildSpec(listOf("/bin/bash", "-c", envPrelude + execCommand))
        } catch (t: Throwable) {
            return "could not build the launch spec: ${t.message ?: t.javaClass.simpleName}"
        }
        return try {
            val builder = ProcessBuilder()
            builder.directory(File(spec.workingDirectory))
            builder.environment().clear()
            for (entry in spec.environment) {
                val split = entry.indexOf('=')
                require(split > 0) { "malformed environment entry: $entry" }
                builder.environment()[entry.substring(0, split)] = entry.substring(split + 1)
            }
            builder.command(listOf(spec.executable) + spec.arguments.drop(1))
            builder.redirectInput(File("/dev/null"))
            // stderr is merged into stdout, so a single reader drains both.
            builder.redirectErrorStream(true)
            val child = builder.start()
            log("launched: $command")
            // Drain for the app's whole life into the app log (see
            // [appendAppLog]), so a chatty client can never wedge on a full pipe.
            Thread(
                {
                    runCatching {
                        var forwarded = 0
                        child.inputStream.bufferedReader().forEachLine { line ->
                            if (forwarded++ < LAUNCH_LOG_LINES) log("app: $line")
                            appendAppLog("$command: $line")
                        }
                        // Reached after the output hits EOF, so the exit code is logged after the
                        // app's last output line.
                        val code = child.waitFor()
                        appendAppLog("$command: exited with code $code")
                        if (code != 0) log("app exited with code $code: $command")
                    }
                },
                "gui-app-output",
            ).apply {
                isDaemon = true
                start()
            }
            null
        } catch (t: Throwable) {
            "could not launch the application: ${t.message ?: t.javaClass.simpleName}"
        }
    }

    /**
     * Appends one line to the bounded app-launch log at [APP_LOG_PATH],
     * truncating it once it passes [APP_LOG_MAX_BYTES]. Creates the parent
     * directory when missing; every filesystem failure is swallowed.
     */
    private fun appendAppLog(line: String) {
        runCatching {
            val log = File(rootfsDir, APP_LOG_PATH)
            log.parentFile?.mkdirs()
            // The file is emptied before the append that would grow it past 256 KiB (262144
            // bytes), so it peaks at about that size plus one line.
            if (log.length() > APP_LOG_MAX_BYTES) log.writeText("")
            log.appendText(line + "\n")
        }
    }

    /**
     * Kills the process trees of apps started via [launchApp]: guest launchers
     * whose command line carries the `: $LAUNCH_MARKER;` prelude. Unreadable
     * `/proc` entries are skipped.
     */
    private fun killLaunchedApps() {
        val procDirs = listProcDirs() ?: return
        for (dir in procDirs) {
            // cmdline holds the arguments separated by NUL bytes. The substring checks below still
            // match inside a single argument.
            val argv = runCatching { File(dir, "cmdline").readBytes() }.getOrNull() ?: continue
            // Kernel threads and zombies have an empty cmdline and are skipped.
            if (argv.isEmpty()) continue
            val cmdline = String(argv, Charsets.UTF_8)
            // Both checks are required, so only launcher processes whose arguments carry the
            // marker are killed.
            if (isGuestLauncher(cmdline) && LAUNCH_MARKER in cmdline) {
                dir.name.toLongOrNull()?.let(::killTree)
            }
        }
    }

    /**
     * Finds the `/proc` pid of the session's root process: the guest launcher
     * whose cmdline carries [GUEST_SESSION_SCRIPT] (see [defaultGuestCommand]).
     *
     * @return the root pid, or null when none is found.
     */
    private fun findSessionRootPid(): Long? {
        val procDirs = listProcDirs() ?: return null
        for (dir in procDirs) {
            val argv = runCatching { File(dir, "cmdline").readBytes() }.getOrNull() ?: continue
            if (argv.isEmpty()) continue
            val cmdline = String(argv, Charsets.UTF_8)
            // The first match in /proc listing order wins. If several sessions match, only one
            // root is returned.
            if (isGuestLauncher(cmdline) && GUEST_SESSION_SCRIPT in cmdline) {
                return dir.name.toLongOrNull()
            }
        }
        return null
    }

    /** Kills [rootPid] and every transitive `/proc` child, children first. */
    private fun killTree(rootPid: Long) {
        val byParent = HashMap<Long, MutableList<Long>>()
        val procDirs = listProcDirs() ?: return
        for (dir in procDirs) {
            val stat = runCatching { File(dir, "stat").readText() }.getOrNull() ?: continue
            // comm may contain spaces/parens; everything after the LAST ')' is
            // "state ppid ...".
            val rparen = stat.lastIndexOf(')')
            // Skips entries where nothing follows ") " after the command name, so there is no
            // state or ppid to read.
            if (rparen < 0 || rparen + 2 >= stat.length) continue
            // After the last ')' the text is "state ppid ...", so field 1 is the parent pid. For
            // "42 (my (app)) S 7 42 ..." the substring is "S 7 42 ...", and the parent is 7.
            val ppid = stat.substring(rparen + 2).split(' ').getOrNull(1)?.toLongOrNull() ?: continue
            val pid = dir.name.toLongOrNull() ?: continue
            byParent.getOrPut(ppid) { mutableListOf() }.add(pid)
        }
        fun killSubtree(pid: Long) {
            // Recursion kills descendants before their parent. The map is built from a single
            // /proc snapshot, so processes spawned after it are not reached.
            byParent[pid]?.forEach(::killSubtree)
            // Any failure to kill a pid is swallowed, so the rest of the tree is still attempted.
            runCatching { android.os.Process.killProcess(pid.toInt()) }
        }
        killSubtree(rootPid)
    }

    /**
     * Best-effort cleanup of a previous session tree that outlived the
     * `process` reference held for it. Does nothing while this instance's
     * session process is alive.
     *
     * @return true when a stale session root was found and killed.
     */
    fun killStaleSessionTree(): Boolean {
        // A live session owned by this instance is never treated as stale.
        if (processAlive) return false
        // Leftover app clients first, then the session root.
        runCatching { killLaunchedApps() }
        val rootPid = findSessionRootPid() ?: return false
        killTree(rootPid)
        return true
    }

    /** Numeric `/proc` entries, or null when /proc cannot be listed. */
    private fun listProcDirs(): Array<File>? =
        File("/proc").listFiles { dir ->
            dir.isDirectory && dir.name.isNotEmpty() && dir.name.all(Char::isDigit)
        }

    /** Watches [target]'s exit code and flips the phase to [Phase.Exited]. */
    private fun watchProcess(target: Process) {
        Thread(
            {
                try {
                    target.waitFor()
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag that waitFor cleared.
                    Thread.currentThread().interrupt()
                }
                // If waitFor was interrupted before the child exited, exitValue throws and the
                // code is recorded as null.
                val code = runCatching { target.exitValue() }.getOrNull()
                // stop() sets Idle before it kills anything, so an exit caused by stop leaves the
                // phase Idle rather than Exited.
                if (process === target) {
                    if (phaseFlow.value != Phase.Idle) {
                        phaseFlow.value = Phase.Exited(exitCode = code, reason = describeExit(code))
                    }
                    // Clearing the reference makes processAlive false, which lets start() spawn a new
                    // session.
                    process = null
                }
            },
            "gui-session-watch",
        ).start()
    }

    /**
     * Polls for the compositor and input sockets and flips [Phase.Starting]
     * to [Phase.Running] once both exist. Gives up after
     * [READINESS_TIMEOUT_MS], when the session process is gone, or when
     * interrupted.
     */
    private fun watchReadiness() {
        Thread(
            {
                val compositorSocket = File(rootfsDir, COMPOSITOR_SOCKET_MARK)
                val inputSocket = InputClient.hostSocketFile(rootfsDir)
                var waited = 0L
                while (waited < READINESS_TIMEOUT_MS) {
                    // Polling stops once the session process is gone, because its sockets can no
                    // longer appear.
                    if (!processAlive) break
                    if (compositorSocket.exists() && inputSocket.exists()) {
                        // Only Starting moves to Running, so a phase already set to Idle by stop
                        // or to Exited by the watcher is never overwritten.
                        if (phaseFlow.value == Phase.Starting) phaseFlow.value = Phase.Running
                        break
                    }
                    try {
                        Thread.sleep(READINESS_POLL_MS)
                    } catch (_: InterruptedException) {
                        break
                    }
                    // Only sleep time is counted, so the probe checks for the sockets at most
                    // 60_000 / 500 = 120 times.
                    waited += READINESS_POLL_MS
                }
            },
            "gui-session-readiness",
        ).apply {
            isDaemon = true
            start()
        }
    }

    /** Drains one of [target]'s output streams into the ring log. */
    private fun drainStream(target: Process, stdout: Boolean) {
        Thread(
            {
                try {
                    val reader = BufferedReader(
                        InputStreamReader(
                            if (stdout) target.inputStream else target.errorStream,
                            Charsets.UTF_8,
                        ),
                        8192,
                    )
                    while (true) {
                        // readLine returns null at EOF, which ends the thread once the child
                        // closes the stream.
                        val line = reader.readLine() ?: break
                        log(line)
                    }
                } catch (_: Exception) {
                    // Stream closed under teardown — nothing to report.
                }
            },
            if (stdout) "gui-session-out" else "gui-session-err",
        ).start()
    }

    private fun log(line: String) {
        synchronized(logLock) {
            // The buffer is capped at LOG_LIMIT (200) lines. The 201st line evicts the oldest one.
            if (logLines.size >= LOG_LIMIT) logLines.removeFirst()
            logLines.addLast(line)
        }
    }

    /** The guest command that runs one desktop session at [size]. */
    fun defaultGuestCommand(size: DesktopPresentation.GuestSize = DesktopPresentation.DEFAULT_GUEST): List<String> =
        listOf("/bin/bash", GUEST_SESSION_SCRIPT, size.width.toString(), size.height.toString())

    companion object {
        /** Guest-side script that runs the desktop session. */
        const val GUEST_SESSION_SCRIPT = "/extra/gui/native/session-desktop.sh"

        /** Compositor socket path (relative to the rootfs dir) watched for readiness. */
        const val COMPOSITOR_SOCKET_MARK = "tmp/ps-desktop/xdg/psgui"

        /** Returned by [start] while a session is already alive. */
        const val ALREADY_RUNNING = "a desktop session is already running"

        /** First app-output lines logged per launch (rest are dropped). */
        private const val LAUNCH_LOG_LINES = 12

        /**
         * Marker baked into [launchApp]'s guest command so [killLaunchedApps]
         * can find those launches by their command line.
         */
        const val LAUNCH_MARKER = "ps-desktop-app-launch"

        /** Polling interval for the readiness sockets. */
        const val READINESS_POLL_MS = 500L

        /** The readiness probe gives up after this. */
        const val READINESS_TIMEOUT_MS = 60_000L

        /** Ring-buffer capacity for [snapshotLog]. */
        const val LOG_LIMIT = 200

        /** Chromium flags exported to launched apps as `CHROMIUM_USER_FLAGS`. */
        const val CHROMIUM_COMPAT_FLAGS =
            "--no-sandbox --ozone-platform=wayland --disable-gpu --disable-dev-shm-usage"

        /** Firefox sandbox switches exported to launched apps. */
        const val FIREFOX_NO_SANDBOX_ENV =
            "MOZ_DISABLE_CONTENT_SANDBOX=1 " +
                "MOZ_DISABLE_GMP_SANDBOX=1 " +
                "MOZ_DISABLE_RDD_SANDBOX=1 " +
                "MOZ_DISABLE_SOCKET_PROCESS_SANDBOX=1 " +
                "MOZ_DISABLE_UTILITY_SANDBOX=1"

        /** App-launch log, relative to the rootfs dir. */
        private const val APP_LOG_PATH = "var/lib/zendanix/gui/apps.log"

        /** Maximum bytes the app-launch log may grow to before truncation. */
        private const val APP_LOG_MAX_BYTES = 256L * 1024L

        /** Whether [cmdline] belongs to a guest launcher process (proot or psx). */
        internal fun isGuestLauncher(cmdline: String): Boolean =
            cmdline.contains("libproot") || cmdline.contains("libpsx.so".removeSuffix(".so"))

        /**
         * Converts a session exit code into a human-readable reason; null for
         * a clean exit or an unknown code.
         */
        internal fun describeExit(exitCode: Int?): String? = when (exitCode) {
            // These codes follow the shell convention of 128 + signal number: 137 = 128 + 9, 139 =
            // 128 + 11, 134 = 128 + 6, 143 = 128 + 15.
            null, 0 -> null
            137 -> "The desktop was killed from outside (signal 9). Most often that is Android ending the oldest background child process once all apps together have more than 32, which takes the whole desktop with it. Open windows are gone; saved files and app sign-ins are kept."
            139 -> "The desktop crashed (segmentation fault, signal 11)."
            134 -> "The desktop aborted (signal 6)."
            143 -> "The desktop was told to terminate (signal 15)."
            else -> "The desktop session exited with code $exitCode."
        }

        fun forContext(context: Context): GuestDesktopSession {
            // Only the application context is kept, so the session never holds on to the caller's
            // Context.
            val appContext = context.applicationContext
            val storage = RuntimeStorage(appContext.noBackupFilesDir)
            return GuestDesktopSession(
                nativeLibraryDir = File(appContext.applicationInfo.nativeLibraryDir),
                rootfsDir = storage.rootfsDir,
                prootTmpDir = File(appContext.cacheDir, "proot-tmp").apply { mkdirs() },
                packageCacheDir = PackageGateway.packageCacheDir(storage),
                sysDataBinds = emptyList(),
                homeDir = ShellEnvironment.homeDir(appContext),
                // Re-verified before EVERY launch; a verification failure is
                // ignored and the selected engine is used.
                engineProvider = {
                    runCatching { GuestEngines.verify(appContext, storage.rootfsDir) }
                    GuestEngines.select(appContext)
                },
            )
        }
    }
}
