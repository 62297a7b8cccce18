package app.zendanix.runtime

import java.io.File

/**
 * Builds the host command line that runs a guest argv inside the rootfs, through the engine's
 * launcher binary in the app's native-library folder: `libproot.so` (proot) or `libpsx.so` (psx).
 * The caller starts the process itself: `executable` with `arguments.drop(1)`, in
 * `workingDirectory`, with exactly `environment`.
 */
object RuntimeProcessLauncher {
    const val PROOT_LIB = "libproot.so"
    const val PSX_LIB = GuestEngines.PSX_LIB

    /** Guest folder a session starts in when none is given. */
    const val DEFAULT_GUEST_CWD = "/root"
    const val GUEST_PATH = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"

    /** Where apt keeps downloaded packages inside the guest ([packageCacheDir] is bound there). */
    const val GUEST_APT_ARCHIVES = "/var/cache/apt/archives"

    data class LaunchSpec(
        /** The guest argv as one line, for logs and tab titles. */
        val guestLabel: String,
        val engine: GuestEngine,
        /** Host folder the launcher starts in: the guest working folder under the rootfs. */
        val workingDirectory: String,
        /** The whole environment of the launcher process, as `NAME=value`. */
        val environment: List<String>,
        /** The launcher binary. */
        val executable: String,
        /** Full argv, argv[0] first (the executable), then launcher options, then the guest argv. */
        val arguments: List<String>,
        /** The guest folder the command runs in. */
        val guestCwd: String = DEFAULT_GUEST_CWD,
    )

    /** The launcher binary [engine] runs under. */
    fun launcherFile(nativeLibraryDir: String, engine: GuestEngine): File = when (engine) {
        GuestEngine.PROOT -> File(nativeLibraryDir, PROOT_LIB)
        GuestEngine.PSX -> GuestEngines.psxFile(nativeLibraryDir)
    }

    /**
     * @param filesDir the per-user host folder of the session (made if missing); the guest's own
     *   home stays the rootfs's `/root`, where the app's clipboard and agent files live.
     * @param prootTmpDir host scratch folder for the launcher (`PROOT_TMP_DIR`).
     * @param packageCacheDir host folder bound at [GUEST_APT_ARCHIVES].
     * @param sysDataBinds extra bind specs `host[:guest]`.
     * @param initialCwd guest folder to start in; [DEFAULT_GUEST_CWD] when null.
     * @throws IllegalArgumentException when [engine]'s launcher is not shipped, the rootfs is
     *   missing, or [guestCommand] is empty.
     */
    fun buildSessionSpec(
        nativeLibraryDir: String,
        rootfsDir: File,
        filesDir: File,
        prootTmpDir: File,
        guestCommand: List<String>,
        packageCacheDir: File,
        sysDataBinds: List<String>,
        initialCwd: String?,
        engine: GuestEngine,
    ): LaunchSpec {
        require(guestCommand.isNotEmpty()) { "empty guest command" }
        require(rootfsDir.isDirectory) { "the Linux rootfs is missing: $rootfsDir" }
        val launcher = launcherFile(nativeLibraryDir, engine)
        require(launcher.isFile) { "the ${engine.name.lowercase()} launcher is not available: $launcher" }

        val guestCwd = initialCwd?.takeIf { it.startsWith("/") } ?: DEFAULT_GUEST_CWD
        val hostCwd = File(rootfsDir, guestCwd.trimStart('/')).takeIf { it.isDirectory } ?: rootfsDir
        prootTmpDir.mkdirs()
        filesDir.mkdirs()
        // The prompt's engine tag is rewritten at every session start.
        runCatching { GuestEngines.ensureEngineBanner(rootfsDir) }

        val binds = buildList {
            add("/dev")
            add("/proc")
            add("/sys")
            add("${packageCacheDir.absolutePath}:$GUEST_APT_ARCHIVES")
            addAll(sysDataBinds)
        }

        val environment = listOf(
            "HOME=$DEFAULT_GUEST_CWD",
            "USER=root",
            "PATH=$GUEST_PATH",
            "TERM=xterm-256color",
            "LANG=C.UTF-8",
            "TMPDIR=/tmp",
            "${GuestEngines.ENGINE_ENV}=" +
                if (engine == GuestEngine.PSX) GuestEngines.ENGINE_ENV_FAST else GuestEngines.ENGINE_ENV_COMPAT,
            "ENV=${GuestEngines.ENGINE_ENV_FILE}",
            "PROOT_TMP_DIR=${prootTmpDir.absolutePath}",
        )

        val options = when (engine) {
            GuestEngine.PROOT -> buildList {
                add("--kill-on-exit")
                add("--link2symlink")
                add("-0")
                add("-r"); add(rootfsDir.absolutePath)
                add("-w"); add(guestCwd)
                binds.forEach { add("-b"); add(it) }
            }
            GuestEngine.PSX -> buildList {
                add("--rootfs=${rootfsDir.absolutePath}")
                add("--cwd=$guestCwd")
                binds.forEach { add("--bind=$it") }
            }
        }

        return LaunchSpec(
            guestLabel = guestCommand.joinToString(" "),
            engine = engine,
            workingDirectory = hostCwd.absolutePath,
            environment = environment,
            executable = launcher.absolutePath,
            arguments = listOf(launcher.absolutePath) + options + guestCommand,
            guestCwd = guestCwd,
        )
    }

    /** Starts [spec] as the callers do: only its environment, in its working folder. */
    fun processBuilder(spec: LaunchSpec): ProcessBuilder {
        val builder = ProcessBuilder(listOf(spec.executable) + spec.arguments.drop(1))
        builder.directory(File(spec.workingDirectory))
        builder.environment().clear()
        for (entry in spec.environment) {
            val split = entry.indexOf('=')
            require(split > 0) { "malformed environment entry: $entry" }
            builder.environment()[entry.substring(0, split)] = entry.substring(split + 1)
        }
        return builder
    }
}
