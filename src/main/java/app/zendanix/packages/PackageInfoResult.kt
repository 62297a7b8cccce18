package app.zendanix.packages

/** Whether a package is installed in the guest, and its version. */
data class PackageInfoResult(
    val installed: Boolean,
    val currentVersion: String? = null,
)
