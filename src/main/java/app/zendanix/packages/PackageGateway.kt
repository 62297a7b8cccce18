package app.zendanix.packages

import android.content.Context
import android.net.ConnectivityManager
import app.zendanix.runtime.GuestEngine
import app.zendanix.runtime.GuestEngines
import app.zendanix.runtime.GuestSysDataCompat
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeProcessLauncher
import app.zendanix.runtime.RuntimeState
import app.zendanix.runtime.RuntimeStorage
import java.io.File

/**
 * The app-wide way to the guest's packages and commands: one [AptPackageManager] over the
 * installed rootfs, running its commands through [RuntimeProcessLauncher] with the selected
 * engine. Needs [RuntimeManager.init] to have run (it supplies the application).
 */
object PackageGateway {
    @Volatile private var cached: Pair<File, AptPackageManager>? = null

    private fun context(): Context =
        RuntimeManager.appContext ?: throw PackageProbeException("the Linux runtime is not initialised")

    /** Host folder bound at the guest's apt archive cache, outside the rootfs. */
    fun packageCacheDir(storage: RuntimeStorage): File =
        File(storage.runtimeDir, "apt-archives").apply { mkdirs() }

    fun manager(): AptPackageManager {
        val context = context()
        val storage = RuntimeManager.storage(context)
        cached?.takeIf { it.first == storage.rootfsDir }?.let { return it.second }
        val manager = AptPackageManager(
            rootfsDir = storage.rootfsDir,
            specFactory = { argv -> specFor(context, storage, argv) },
            runner = ProcessGuestCommandRunner(),
            readyGuard = {
                val state = RuntimeManager.state.value
                if (state == RuntimeState.READY) null else "the Linux environment is not READY (state: $state)"
            },
            dnsServers = { dnsServers(context) },
        )
        cached = storage.rootfsDir to manager
        return manager
    }

    /** The launch spec for one guest argv, on the selected engine (proot when psx is refused). */
    internal fun specFor(context: Context, storage: RuntimeStorage, argv: List<String>): RuntimeProcessLauncher.LaunchSpec {
        fun build(engine: GuestEngine) = RuntimeProcessLauncher.buildSessionSpec(
            nativeLibraryDir = context.applicationInfo.nativeLibraryDir,
            rootfsDir = storage.rootfsDir,
            filesDir = File(storage.rootfsDir, "root"),
            prootTmpDir = File(context.cacheDir, "proot-tmp"),
            guestCommand = argv,
            packageCacheDir = packageCacheDir(storage),
            sysDataBinds = GuestSysDataCompat.prepare(storage).binds,
            initialCwd = null,
            engine = engine,
        )
        val engine = GuestEngines.select(context)
        if (engine == GuestEngine.PROOT) return build(engine)
        return try {
            build(engine)
        } catch (e: IllegalArgumentException) {
            build(GuestEngine.PROOT)
        }
    }

    private fun dnsServers(context: Context): List<String> = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return@runCatching emptyList()
        cm.getLinkProperties(cm.activeNetwork)?.dnsServers.orEmpty().mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())

    /** Guest path of the command [name], or null when the guest has none. */
    suspend fun commandPath(name: String): String? = commandPaths(listOf(name))[name]

    /** Guest paths of the [names] the guest has (login-shell PATH), in one round trip. */
    suspend fun commandPaths(names: List<String>): Map<String, String> = manager().guestCommandPaths(names)

    suspend fun installedVersions(packageNames: List<String>): Map<String, String> =
        manager().getInstalledVersions(packageNames)

    suspend fun installedVersion(packageName: String): String? = installedVersions(listOf(packageName))[packageName]

    /** Guest path of [executable]; the bare name when the guest does not resolve it. */
    suspend fun executablePath(executable: String): String =
        manager().guestExecutablePath(executable) ?: executable

    suspend fun install(packageName: String): PackageResult = manager().install(packageName)

    suspend fun uninstall(packageName: String): PackageResult = manager().uninstall(packageName)

    /**
     * Installs [packages] in one apt transaction, reporting steps; null when it worked, else why
     * not.
     */
    suspend fun installPackages(packages: List<String>, onStep: (String) -> Unit): String? {
        val manager = manager()
        if (!manager.hasIndexes()) onStep("updating the package lists")
        onStep("installing ${packages.joinToString(" ")}")
        val result = manager.installAll(packages)
        if (result.success) return null
        return result.error
            ?: result.stderr.lineSequence().lastOrNull { it.isNotBlank() }
            ?: "apt-get exited with code ${result.exitCode}"
    }

    suspend fun checkEnvironment(): PackageEnvironmentReport {
        val storage = RuntimeManager.storage(context())
        val manager = manager()
        val state = RuntimeManager.state.value
        val rootfs = storage.rootfsDir
        val apt = File(rootfs, "usr/bin/apt-get").exists() && File(rootfs, "usr/bin/dpkg-query").exists()
        val shell = manager.guestExecutablePath("sh")
        val problem = manager.readyGuard()
            ?: (if (!apt) "apt-get or dpkg-query is missing from the rootfs" else null)
            ?: (if (shell == null) "a guest command could not run" else null)
        return PackageEnvironmentReport(
            runtimeState = state,
            rootfsPresent = rootfs.isDirectory,
            aptPresent = apt,
            indexesPresent = manager.hasIndexes(),
            guestShell = shell,
            problem = problem,
        )
    }
}
