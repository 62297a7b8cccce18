package app.zendanix.packages

/** One `apt list` hit. */
data class PackageSearchResult(
    val name: String,
    val candidateVersion: String,
    /** The installed version, when the hit is installed. */
    val installedVersion: String?,
)
