package app.zendanix.packages

/** Outcome of one package command run in the guest. */
data class PackageResult(
    val success: Boolean,
    val exitCode: Int?,
    val stdout: String = "",
    val stderr: String = "",
    /** Why it failed when the process itself gave no stderr. */
    val error: String? = null,
) {
    companion object {
        /** A failure that never ran a guest process. */
        fun failure(reason: String): PackageResult = PackageResult(success = false, exitCode = null, error = reason)
    }
}
