package app.zendanix

import androidx.lifecycle.ViewModelProvider
import app.zendanix.media.HwEncodeServer
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimePin
import app.zendanix.stubs.GuestLauncherStandIn
import app.zendanix.stubs.StandInRuntime
import org.robolectric.shadows.ShadowBuild

/**
 * Robolectric starts this in place of the manifest's ZendaNixApp (its "Test" + application-name
 * rule). It stamps the update check's last run before the app starts, so UpdateController.checkIfDue
 * stays within its 6 h cooldown and no test's process start fetches the release manifest from the
 * internet. It also sets the device the app runs on: an arm64 device (RuntimePin's ABI, as
 * Robolectric sets device facts) with the guest launcher in its native-library folder, whose runtime
 * downloads come from the local registry stand-in (RuntimeManager.spec). A test JVM makes one
 * Application per test, but AndroidViewModelFactory keeps the first it was given (a process has
 * one), so each start drops it: view models get their own test's Application and folders. The
 * hardware-encode service is process-wide too and keeps the rootfs it was first started with, so each
 * start stops it: a test's first session starts it in that test's own rootfs.
 */
class TestZendaNixApp : ZendaNixApp() {
    override fun onCreate() {
        getSharedPreferences("zendanix_update_ui", MODE_PRIVATE).edit()
            .putLong("last_check_ms", System.currentTimeMillis()).commit()
        ShadowBuild.setSupportedAbis(arrayOf(RuntimePin.REQUIRED_ABI))
        GuestLauncherStandIn.install(this)
        RuntimeManager.spec = StandInRuntime.spec()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        HwEncodeServer.stop()
        super.onCreate()
    }
}
