/*
 * Declares the suspend operations on the guest's packages: refreshing indexes, search, package
 * info, installed versions, install, uninstall and resolving an executable's guest path.
 */
package app.zendanix.packages

/** The guest's package manager (apt on Debian: [AptPackageManager]). */
interface PackageManager {
    suspend fun updateRepositories(): PackageResult
    suspend fun search(query: String): List<PackageSearchResult>
    suspend fun getPackageInfo(packageName: String): PackageInfoResult
    suspend fun getInstalledVersions(packageNames: List<String>): Map<String, String>
    suspend fun install(packageName: String): PackageResult
    suspend fun uninstall(packageName: String): PackageResult
    suspend fun guestExecutablePath(executable: String): String?
}
