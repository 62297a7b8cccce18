package app.zendanix.packages

import app.zendanix.runtime.RuntimeProcessLauncher.LaunchSpec
import java.io.File

/**
 * An apt-backed [PackageManager] operating on a guest rootfs, running apt and dpkg-query by
 * absolute path (so apt needs no `$PATH` inside the guest).
 *
 * Every guest command is run via [GuestCommandRunner] using a [LaunchSpec] built from an
 * injected [SpecFactory].
 *
 * When the runtime is not ready — i.e. [readyGuard] reports a reason — `updateRepositories`
 * and `installAll` return [PackageResult.failure], `search`/`getPackageInfo`/
 * `guestExecutablePath` yield an empty result, and `getInstalledVersions`/`guestCommandPaths`
 * throw [PackageProbeException], all WITHOUT spawning a guest process.
 *
 * [search] relies on the apt indexes; if the index directory is empty it triggers one
 * `apt-get update` so a first-ever call still returns real data.
 * [install]/[installAll] check for indexes and, if missing, run an explicit `apt-get update`
 * first and return that result when it fails.
 */
class AptPackageManager internal constructor(
    /** The guest rootfs directory. */
    private val rootfsDir: File,
    /** Builds a [LaunchSpec] for one guest command. */
    val specFactory: SpecFactory,
    /** Runs an already-built [LaunchSpec]. */
    private val runner: GuestCommandRunner,
    /** Reports a human-readable reason when the runtime is not ready, else `null`. */
    internal val readyGuard: () -> String?,
    /** Resolver addresses handed to the guest's `/etc/resolv.conf` setup before any apt
     *  command runs. */
    private val dnsServers: () -> List<String> = { emptyList() },
    /** Where the blocking [GuestCommandRunner.start]/`waitFor` calls run. Defaults to
     *  `Dispatchers.IO`; injectable for tests. */
    private val ioDispatcher: kotlinx.coroutines.CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO,
) : PackageManager {

    /** Builds a [LaunchSpec] for a guest argv. */
    fun interface SpecFactory {
        fun specFor(guestCommand: List<String>): LaunchSpec
    }

    override suspend fun updateRepositories(): PackageResult = kotlinx.coroutines.withContext(ioDispatcher) {
        // Gate on runtime readiness so no guest process is spawned when the runtime isn't ready.
        readyGuard()?.let { return@withContext PackageResult.failure(it) }
        runApt(listOf(APT_GET, "update"), timeoutMs = UPDATE_TIMEOUT_MS)
    }

    override suspend fun search(query: String): List<PackageSearchResult> =
        kotlinx.coroutines.withContext(ioDispatcher) {
        // The query is trimmed and lowercased before validation, so "  Vim " searches for "vim".
        val name = query.trim().lowercase()
        if (!AptOutputParser.isValidSearchQuery(name)) return@withContext emptyList()
        if (readyGuard() != null) return@withContext emptyList()
        // The result of this update is ignored. If it fails, the listing still runs and may simply
        // yield nothing.
        if (!hasIndexes()) {
            runApt(listOf(APT_GET, "update"), timeoutMs = UPDATE_TIMEOUT_MS)
        }
        // The name travels as $1 rather than being spliced into the script, so it is never parsed
        // as shell text; apt sees the glob `*<name>*`. Stderr is discarded so only listing output
        // reaches parseList.
        val result = runApt(
            listOf("/bin/sh", "-c", "$APT list \"*\$1*\" 2>/dev/null", "sh", name),
            timeoutMs = QUICK_TIMEOUT_MS,
        )
        if (!result.success) return@withContext emptyList()
        AptOutputParser.parseList(result.stdout)
    }

    override suspend fun getPackageInfo(packageName: String): PackageInfoResult =
        kotlinx.coroutines.withContext(ioDispatcher) {
        if (!AptOutputParser.isValidPackageName(packageName)) {
            return@withContext PackageInfoResult(installed = false)
        }
        if (readyGuard() != null) return@withContext PackageInfoResult(installed = false)
        val result = runApt(
            listOf(DPKG_QUERY, "-W", "-f=\${Package}|\${db:Status-Abbrev}|\${Version}\\n", packageName),
            timeoutMs = QUICK_TIMEOUT_MS,
        )
        val installedVersion = AptOutputParser.parseQuery(result.stdout)[packageName]
        // Missing from the parsed output, or a non-zero exit, both count as not installed.
        if (result.exitCode != 0 || installedVersion == null) return@withContext PackageInfoResult(installed = false)
        PackageInfoResult(installed = true, currentVersion = installedVersion)
    }

    override suspend fun getInstalledVersions(packageNames: List<String>): Map<String, String> =
        kotlinx.coroutines.withContext(ioDispatcher) {
        // Invalid names are skipped, not reported. If none are valid, an empty map is returned
        // before readiness is checked.
        val names = packageNames.filter(AptOutputParser::isValidPackageName)
        if (names.isEmpty()) return@withContext emptyMap()
        readyGuard()?.let { reason -> throw PackageProbeException(reason) }
        // `sh -c <script> sh <names…>` passes the package names as $1..$N so they're quoted
        // safely (no injection) regardless of their content. Each queried name prints a
        // `pkg|status|ver` line. The exit code of dpkg-query is deliberately ignored
        // (`exit 0`): it returns non-zero whenever ANY queried package is missing, which would
        // otherwise mask every installed version.
        val result = runApt(
            listOf(
                "/bin/sh", "-c",
                "$DPKG_QUERY -W -f='\${Package}|\${db:Status-Abbrev}|\${Version}\\n' \"\$@\" 2>/dev/null; exit 0",
                "sh",
            ) + names,
            timeoutMs = QUICK_TIMEOUT_MS,
        )

        // A runner-level failure is NOT "nothing is installed" — surface it so the caller
        // can tell it apart from an empty result.
        if (!result.success) {
            // Reason precedence: the runner's error, then the last non-blank stderr line, then the
            // exit code, e.g. "dpkg-query exited with code 2".
            val reason = result.error
                ?: result.stderr.lineSequence().lastOrNull { it.isNotBlank() }
                ?: "dpkg-query exited with code ${result.exitCode}"
            throw PackageProbeException(reason, result.exitCode)
        }
        // Only requested names are returned, even if stdout carries lines for other packages.
        val requested = names.toSet()
        AptOutputParser.parseQuery(result.stdout)
            .filterKeys(requested::contains)
    }

    override suspend fun install(packageName: String): PackageResult =
        kotlinx.coroutines.withContext(ioDispatcher) {
        if (!AptOutputParser.isValidPackageName(packageName)) {
            return@withContext PackageResult.failure("invalid package name: $packageName")
        }
        if (!hasIndexes()) {
            // No indexes yet: refresh first and stop here if that fails.
            val update = runApt(listOf(APT_GET, "update"), timeoutMs = UPDATE_TIMEOUT_MS)
            if (!update.success) return@withContext update
        }
        // No timeoutMs is passed for installs; only queries and updates set one.
        runApt(listOf(APT_GET, "install", "-y", packageName))
    }

    /**
     * One `apt-get install -y <pkgs…>` transaction for a whole set of packages.
     *
     * Batching installs the whole set in a single guest process. Consequence for partial
     * failure: ONE package that fails to resolve fails the whole batch, so callers get an
     * all-or-nothing result.
     */
    suspend fun installAll(packageNames: List<String>): PackageResult =
        kotlinx.coroutines.withContext(ioDispatcher) {
        // Same validation install applies per name, so the argv only carries vetted names.
        packageNames.firstOrNull { !AptOutputParser.isValidPackageName(it) }?.let {
            // One bad name fails the whole batch before any guest process starts.
            return@withContext PackageResult.failure("invalid package name: $it")
        }
        // An empty list succeeds even when the runtime is not ready, because this check comes
        // before readyGuard.
        if (packageNames.isEmpty()) return@withContext PackageResult(success = true, exitCode = 0)
        readyGuard()?.let { return@withContext PackageResult.failure(it) }
        if (!hasIndexes()) {
            // No indexes yet: refresh first and stop here if that fails.
            val update = runApt(listOf(APT_GET, "update"), timeoutMs = UPDATE_TIMEOUT_MS)
            if (!update.success) return@withContext update
        }
        runApt(listOf(APT_GET, "install", "-y") + packageNames)
    }

    override suspend fun uninstall(packageName: String): PackageResult =
        kotlinx.coroutines.withContext(ioDispatcher) {
        if (!AptOutputParser.isValidPackageName(packageName)) {
            return@withContext PackageResult.failure("invalid package name: $packageName")
        }
        // Remove the package AND the dependencies it pulled in that nothing else needs any more.
        runApt(listOf(APT_GET, "remove", "--autoremove", "-y", packageName))
    }

    override suspend fun guestExecutablePath(executable: String): String? =
        kotlinx.coroutines.withContext(ioDispatcher) {
        val name = executable.trim()
        // Slashes are allowed, so a path can be looked up as well as a bare name. Spaces and shell
        // metacharacters make the call return null.
        if (name.isEmpty() || name.contains(Regex("""[^a-zA-Z0-9._/+%-]"""))) return@withContext null
        if (readyGuard() != null) return@withContext null
        // `sh -c 'command -v "$1"' sh $name` passes the executable as $1 so it's quoted
        // safely.
        val result = runApt(
            listOf("/bin/sh", "-c", "command -v \"\$1\"", "sh", name),
            timeoutMs = QUICK_TIMEOUT_MS,
        )
        if (!result.success) return@withContext null
        // The path is taken from the first non-blank stdout line.
        result.stdout.lineSequence().firstOrNull { it.isNotBlank() }
    }

    suspend fun guestCommandPaths(names: List<String>): Map<String, String> =
        kotlinx.coroutines.withContext(ioDispatcher) {
        // Names outside the allowed characters are dropped silently rather than rejected. If none
        // survive, no guest process runs and the readiness check is skipped.
        val valid = names.map { it.trim() }.filter(String::isNotEmpty)
            .filter { it.matches(Regex("""[a-zA-Z0-9._/+%-]+""")) }
        if (valid.isEmpty()) return@withContext emptyMap()
        // After filtering, "sh" becomes $0 and the names become "$@" for the loop.
        readyGuard()?.let { reason -> throw PackageProbeException(reason) }
        // `bash -lc` (login shell → full PATH via the profile). Each name resolves to
        // its own `<name> <path>` line ONLY when found, so a missing command simply has no
        // line. A for-loop collects them all in ONE guest round-trip.
        val result = runApt(
            listOf(
                "/bin/bash", "-lc",
                "for n in \"\$@\"; do p=\$(command -v \"\$n\" 2>/dev/null) && echo \"\$n \$p\"; done; exit 0",
                "sh",
            ) + valid,
            timeoutMs = QUICK_TIMEOUT_MS,
        )

        // Mirror getInstalledVersions: a runner-level failure is NOT "nothing is
        // installed", so it must surface instead of yielding an empty map.
        if (!result.success) {
            val reason = result.error
                ?: result.stderr.lineSequence().lastOrNull { it.isNotBlank() }
                ?: "guest probe exited with code ${result.exitCode}"
            throw PackageProbeException(reason, result.exitCode)
        }
        // stdout is untrusted: only keep well-formed `<name> <path>` lines.
        result.stdout.lineSequence().mapNotNull { line ->
            val parts = line.trim().split(' ', limit = 2)
            // limit = 2 keeps a path containing spaces whole, e.g. "ls /usr/bin/ls" → ("ls",
            // "/usr/bin/ls"). With toMap, a repeated name keeps its last path.
            if (parts.size == 2 && parts[1].isNotBlank()) {
                // Lines whose first word isn't a plausible command name are dropped, such as stray
                // output from the login profile.
                if (!parts[0].matches(Regex("""[a-zA-Z0-9._/+%-]+"""))) return@mapNotNull null
                return@mapNotNull parts[0] to parts[1]
            }
            null
        }.toMap()
    }

    /** True iff apt's lists dir holds any `*_Packages` index (a first `apt-get update` ran). */
    internal fun hasIndexes(): Boolean =
        File(rootfsDir, "var/lib/apt/lists").listFiles()
            ?.any { it.isFile && it.name.contains("_Packages") } == true

    private fun runApt(guestCommand: List<String>, timeoutMs: Long? = null): PackageResult {
        // Make sure the guest can resolve names before apt needs the network.
        if (!app.zendanix.runtime.GuestEnvironment.ensureDnsResolvers(rootfsDir, dnsServers())) {
            return PackageResult.failure(
                "could not prepare guest DNS (etc/resolv.conf) — guest name resolution " +
                    "would fail; repair the runtime from Diagnostics",
            )
        }
        // Same for apt's settings and working directories.
        if (!app.zendanix.runtime.GuestEnvironment.ensureDebianBase(rootfsDir)) {
            return PackageResult.failure(
                "could not prepare apt's settings and working directories inside the runtime — repair or reinstall the runtime from Diagnostics",
            )
        }
        val spec = specFactory.specFor(guestCommand)
        val process = runner.start(spec)
        try {
            val result = process.waitFor(timeoutMs = timeoutMs)
            // An error message is made up only when the process failed with a non-zero exit and
            // printed nothing to stderr. When stderr has text, error stays null and the caller
            // reads stderr instead.
            return PackageResult(
                success = result.success,
                exitCode = result.exitCode,
                stdout = result.stdout,
                stderr = result.stderr,
                error = result.error
                    ?: if (!result.success && result.stderr.isBlank() && result.exitCode != 0) {
                        "guest process exited with code ${result.exitCode}"
                    } else {
                        null
                    },
            )
        } catch (throwable: Throwable) {
            // Any exception from waitFor kills the guest process before rethrowing, so a failed
            // wait leaves no process running.
            process.destroy()
            throw throwable
        }
    }

    companion object {
        const val APT = "/usr/bin/apt"
        const val APT_GET = "/usr/bin/apt-get"
        const val DPKG_QUERY = "/usr/bin/dpkg-query"
        // Single queries get a short timeout; `apt-get update` can stall on a flaky
        // network, so give it a longer leash than a single query.
        const val QUICK_TIMEOUT_MS: Long = 30_000
        /**
         * 300 000 ms is five minutes for `apt-get update`, against 30 s for quick queries.
         */
        const val UPDATE_TIMEOUT_MS: Long = 300_000
    }
}
