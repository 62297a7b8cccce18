package app.zendanix.packages

/** A guest probe could not run or failed, as opposed to finding nothing. */
class PackageProbeException(
    val reason: String,
    val exitCode: Int? = null,
) : Exception(reason)
