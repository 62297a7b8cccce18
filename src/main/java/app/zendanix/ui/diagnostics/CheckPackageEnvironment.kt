package app.zendanix.ui.diagnostics

import androidx.compose.runtime.MutableState
import app.zendanix.packages.PackageEnvironmentReport
import app.zendanix.packages.PackageGateway

/**
 * Probe the package-manager environment via the gateway and publish the result. The checking
 * flag is cleared on success and on failure alike.
 */
internal suspend fun checkPackageEnvironment(
    pkgError: MutableState<String?>,
    pkgChecking: MutableState<Boolean>,
    pkgReport: MutableState<PackageEnvironmentReport?>,
) {
    runCatching {
        PackageGateway.checkEnvironment()
    }.onSuccess { report ->
        pkgChecking.value = false
        pkgReport.value = report
    }.onFailure { error ->
        pkgError.value = error.message ?: error.javaClass.simpleName
        pkgChecking.value = false
        // The old report is cleared so it isn't shown alongside the new error.
        pkgReport.value = null
    }
}
