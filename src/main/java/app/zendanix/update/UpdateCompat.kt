package app.zendanix.update

/** Whether the installed build may still run against a release's support floor. */
object UpdateCompat {
    /**
     * Blocked when the installed version code is below [minSupportedVersionCode]. An unknown
     * installed code is never blocked.
     */
    fun isBlocked(installedVersionCode: Int?, installedVersionName: String, minSupportedVersionCode: Int): Boolean =
        installedVersionCode != null && installedVersionCode < minSupportedVersionCode
}
