package app.zendanix.update

import android.content.Context
import android.os.Build
import kotlin.coroutines.cancellation.CancellationException

/**
 * Orchestrator for the OTA path. Composes [UpdateChecker], [ManifestVerifier],
 * [UpdateFloorStore], [UpdateDownloader] and [UpdateInstaller] into the one
 * sequence the Settings UI drives:
 *
 *  - [check]: fetch → verify → anti-rollback record → decide. Returns
 *    [UpdateState] for the UI to render.
 *  - [downloadAndInstall]: re-verify the manifest it was handed, download
 *    the APK, hand it to the installer.
 *
 * **Verification is re-run at install time rather than trusting the fetch.**
 * `downloadAndInstall` re-verifies the manifest it is handed immediately
 * before committing to a download, so its safety does not depend on having
 * been given a freshly-verified manifest.
 *
 * This class holds no state of its own beyond its collaborators.
 */
class UpdateManager(
    private val checker: UpdateChecker = UpdateChecker(),
    private val downloader: UpdateDownloader = UpdateDownloader(),
) {

    /** What the Settings surface shows for the update row. */
    sealed interface UpdateState {
        /** A newer, above-floor release is available. */
        data class Available(
            val manifest: ReleaseManifest,
            /** The APK's size in bytes. */
            val sizeBytes: Long,
        ) : UpdateState
        /** Installed ≥ latest (also covers a downgrade the anti-rollback rejected). */
        data class UpToDate(val newerInstalled: Boolean = false) : UpdateState
        /** A release exists but is below the anti-rollback floor (refuse). */
        data class Blocked(val floor: Int) : UpdateState {
            /** The release that was offered despite being blocked, if known. */
            var offered: ReleaseManifest? = null
        }
        data class Failed(val error: UpdateError) : UpdateState
    }

    sealed interface UpdateError {
        data class Network(val reason: String) : UpdateError
        data class Verification(val reason: String) : UpdateError
        data class Download(val reason: String) : UpdateError
        data class Install(val reason: String) : UpdateError
    }

    sealed interface InstallOutcome {
        /** Committed, or handed to the system installer. */
        data object Done : InstallOutcome
        data class Failed(val error: UpdateError) : InstallOutcome
    }

    /**
     * Check for an update: fetch + verify the manifest, then decide against
     * the persisted anti-rollback floor. Never throws: network/IO problems
     * surface as [UpdateState.Failed].
     *
     * @param context used for [UpdateFloorStore] and to read the installed
     *   versionCode.
     */
    suspend fun check(context: Context): UpdateState {
        return try {
            when (val fetch = checker.fetch()) {
                is UpdateChecker.ManifestFetch.NoRelease ->
                    UpdateState.UpToDate()
                is UpdateChecker.ManifestFetch.Failed ->
                    UpdateState.Failed(UpdateError.Network(fetch.reason))
                is UpdateChecker.ManifestFetch.Done -> {
                    when (val verdict = ManifestVerifier.verify(fetch.manifest, fetch.signatureB64, checker.trustedKeys)) {
                        is ManifestVerifier.Result.Rejected ->
                            // A manifest that fails verification is reported as a failure,
                            // never offered.
                            UpdateState.Failed(UpdateError.Verification(verdict.reason))
                        is ManifestVerifier.Result.Verified -> {
                            // The floor is recorded only after the signature verifies, so an
                            // unverified manifest never moves it. The value returned, not the
                            // manifest's raw minimum, is what decide compares against.
                            val floor = UpdateFloorStore(context)
                                .record(verdict.manifest.minSupportedVersionCode)
                            val installed = currentVersionCode(context)
                            UpdateChecker.decide(installed, verdict.manifest, floor)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any exception from fetch, verify, floor storage or the package lookup is reported as
            // a Network error, carrying only the exception's class name and message.
            UpdateState.Failed(UpdateError.Network("${e::class.java.simpleName}: ${e.message ?: "no detail"}"))
        }
    }

    /**
     * Download and hand off an offered [manifest] for install.
     * Re-verifies the manifest's signature first (see class doc), then
     * downloads the APK, then hands it to [UpdateInstaller]. Never throws.
     */
    suspend fun downloadAndInstall(
        context: Context,
        manifest: ReleaseManifest,
    ): InstallOutcome {
        return try {
            // Re-verify immediately before committing to a download.
            val verdict = ManifestVerifier.verify(manifest.raw, manifest.signatureB64, checker.trustedKeys)
            // The return inside the when exits downloadAndInstall at once. A rejected manifest
            // never reaches the downloader.
            val verified = when (verdict) {
                is ManifestVerifier.Result.Rejected ->
                    return InstallOutcome.Failed(UpdateError.Verification(verdict.reason))
                is ManifestVerifier.Result.Verified -> verdict.manifest
            }
            // The download uses the freshly verified manifest, never the one passed in, so what is
            // fetched matches what was just checked.
            when (val dl = downloader.download(verified, context.cacheDir)) {
                is UpdateDownloader.DownloadResult.Failed ->
                    return InstallOutcome.Failed(UpdateError.Download(dl.reason))
                is UpdateDownloader.DownloadResult.Done -> {
                    // Committed and HandedToSystem both collapse to Done, so callers cannot tell
                    // whether the install finished or is waiting on the system prompt.
                    when (val inst = UpdateInstaller.install(context, dl.file)) {
                        is UpdateInstaller.InstallResult.Failed ->
                            InstallOutcome.Failed(UpdateError.Install(inst.reason))
                        is UpdateInstaller.InstallResult.Committed,
                        UpdateInstaller.InstallResult.HandedToSystem ->
                            InstallOutcome.Done
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions from verification or download also surface here as Install errors, not
            // under their own step.
            InstallOutcome.Failed(UpdateError.Install("${e::class.java.simpleName}: ${e.message ?: "no detail"}"))
        }
    }

    /** The installed build's versionCode. API 28+ has the long variant. */
    internal fun currentVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // On API 28 and later, longVersionCode is read. Older devices widen the int versionCode,
        // so 42 becomes 42L.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }
}
