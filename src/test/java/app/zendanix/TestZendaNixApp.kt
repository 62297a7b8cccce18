package app.zendanix

/**
 * Robolectric starts this in place of the manifest's ZendaNixApp (its "Test" + application-name
 * rule). It stamps the update check's last run before the app starts, so UpdateController.checkIfDue
 * stays within its 6 h cooldown and no test's process start fetches the release manifest from the
 * internet.
 */
class TestZendaNixApp : ZendaNixApp() {
    override fun onCreate() {
        getSharedPreferences("zendanix_update_ui", MODE_PRIVATE).edit()
            .putLong("last_check_ms", System.currentTimeMillis()).commit()
        // Robolectric leaves the native-library folder unset; a device always has one (the guest
        // launcher stand-in is written there).
        applicationInfo.nativeLibraryDir = applicationInfo.nativeLibraryDir ?: java.io.File(filesDir.parentFile, "stand-in-lib").path
        super.onCreate()
    }
}
