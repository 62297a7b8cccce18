package app.zendanix.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.FileProvider
import app.zendanix.MainActivity
import com.android.apksig.ApkVerifier
import java.io.File
import java.security.MessageDigest

/**
 * Verifies a downloaded APK and hands it to the system installer.
 *
 * ## Trust model — signer PIN, not digest
 *
 * The trust anchor is the APK signer certificate. Before committing the file to
 * PackageInstaller we check two things:
 *
 *  - the APK's signing block verifies against its own certificate, via `apksig`; and
 *  - that certificate's SHA-256 is one of [TrustedReleaseKeys.APK_CERT_SHA256_PINS] —
 *    a pinned release key.
 *
 * ## Install path
 *
 * [install] first tries a PackageInstaller session; if that throws, it falls back to
 * handing the verified file to the system installer via ACTION_VIEW.
 */
object UpdateInstaller {

    const val FILE_PROVIDER_AUTHORITY = "app.zendanix.fileprovider"

    /** Cache subdirectory holding downloaded update APKs. */
    const val UPDATES_CACHE_DIR = "updates"

    sealed interface InstallResult {
        /** Session committed; the OS shows the confirmation UI. */
        data class Committed(val sessionId: Int) : InstallResult

        /** APK verified but handed to the system installer via ACTION_VIEW. */
        data object HandedToSystem : InstallResult

        /** Verification refused the APK or the system rejected the install. */
        data class Failed(val reason: String) : InstallResult
    }

    /**
     * Verifies [apk] against the trusted release signer and installs it. Never throws:
     * every failure is returned as a [InstallResult.Failed] with a human-readable reason.
     */
    fun install(context: Context, apk: File): InstallResult = when (val gate = verifyAndPin(apk)) {
        is ApkGate.Refused -> InstallResult.Failed(gate.reason)
        is ApkGate.Pinned -> try {
            // Reached only for a pinned APK. Any exception while creating, writing or committing
            // the session switches to ACTION_VIEW with the same verified file.
            commitSession(context, apk)
        } catch (_: Exception) {
            // Session API unusable on this device: system path.
            handToSystem(context, apk)
        }
    }

    /** Result of the trust gate: the signer passed a structural signature check and is either pinned or not. */
    internal sealed interface ApkGate {
        /** APK verified and its signer matched a pin. Carries the signer digest. */
        data class Pinned(val signerSha256: String) : ApkGate

        /** APK failed verification, matched no pin, or couldn't be verified at all. */
        data class Refused(val reason: String) : ApkGate
    }

    /**
     * The trust gate: does [apk] carry a valid APK signing block whose signer certificate
     * matches a pin in [TrustedReleaseKeys.APK_CERT_SHA256_PINS]?
     *
     * Never throws: any verifier failure is returned as [ApkGate.Refused], fail-closed.
     */
    internal fun verifyAndPin(apk: File): ApkGate = try {
        // Checks run for this device's platform level only, so a file that would fail on older
        // platforms is not refused for that reason here.
        val result = ApkVerifier.Builder(apk)
            .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT)
            .build()
            .verify()
        if (!result.isVerified) {
            ApkGate.Refused(
                "APK failed signature/structure verification: " +
                    result.errors.joinToString("; ") { it.toString() },
            )
        } else {
            // Only the first signer certificate is pinned; any further certificates in the result
            // are not examined.
            val signer = result.signerCertificates.firstOrNull()
                ?: return ApkGate.Refused("APK verified but carries no signer certificate")
            // Gives 64 lowercase hex characters, two per byte, which is the form pinProblem
            // compares against.
            val signerSha256 = MessageDigest.getInstance("SHA-256")
                .digest(signer.encoded)
                .joinToString("") { "%02x".format(it) }
            pinProblem(signerSha256)
                ?.let { ApkGate.Refused(it) }
                ?: ApkGate.Pinned(signerSha256)
        }
    } catch (e: Exception) {
        // Verifier exceptions, such as an unreadable or malformed archive, become a refusal, so
        // neither install path ever receives a file that did not pass the gate.
        ApkGate.Refused(
            "APK verification failed: ${e::class.java.simpleName}: ${e.message ?: "no detail"}",
        )
    }

    /**
     * Signer-pin check, over a lowercase (or uppercase/colon-separated) hex SHA-256
     * certificate digest: null if it matches a pin, otherwise the refusal reason.
     */
    internal fun pinProblem(certSha256Hex: String): String? {
        // Colon-separated or uppercase digests normalize to the pinned form, e.g. "AB:CD:…"
        // becomes "abcd…". After that the comparison is an exact string match.
        val normalized = certSha256Hex.replace(":", "").lowercase()
        return if (normalized in TrustedReleaseKeys.APK_CERT_SHA256_PINS) {
            null
        } else {
            "signer certificate sha256 (${normalized.take(12)}…) is not a pinned release certificate"
        }
    }

    private fun commitSession(context: Context, apk: File): InstallResult.Committed {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("zendanix-update.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out) }
                    // Flushes the written bytes to storage before commit, so the session holds the
                    // complete APK.
                    session.fsync(out)
                }
                // The status callback targets MainActivity by explicit component and package, so it
                // stays within this app.
                val statusIntent = Intent(context, MainActivity::class.java).setPackage(context.packageName)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across
                // installs.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                val pending = PendingIntent.getActivity(context, 0, statusIntent, flags)
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            installer.abandonSession(sessionId)
            throw e
        }
        // The commit has only been requested at this point; the install outcome arrives later
        // through the status intent.
        return InstallResult.Committed(sessionId)
    }

    private fun handToSystem(context: Context, apk: File): InstallResult = try {
        // Throws if the file lies outside the paths configured for this authority; that is caught
        // below.
        val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        context.startActivity(intent)
        InstallResult.HandedToSystem
    } catch (e: Exception) {
        // This is the last path, so any failure here is returned as final.
        InstallResult.Failed("install failed: ${e::class.java.simpleName}: ${e.message ?: "no detail"}")
    }

}
