package app.zendanix.packages

import app.zendanix.runtime.RuntimeState

/** What [PackageGateway.checkEnvironment] found about apt in the guest (Diagnostics). */
data class PackageEnvironmentReport(
    val runtimeState: RuntimeState,
    val rootfsPresent: Boolean,
    /** `usr/bin/apt-get` and `usr/bin/dpkg-query` are in the rootfs. */
    val aptPresent: Boolean,
    /** A first `apt-get update` has left package indexes. */
    val indexesPresent: Boolean,
    /** Guest path of `sh` as the guest resolves it, or null when no guest command ran. */
    val guestShell: String?,
    /** Why package commands would fail now, or null when nothing is in the way. */
    val problem: String?,
)
