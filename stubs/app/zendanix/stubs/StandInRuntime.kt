// STAND-IN (stubs/): sets up a run's guest runtime without the internet or a device: serves the stand-in
// Debian rootfs (StandInRootfs) from one LocalRegistryServer on 127.0.0.1 per process ([spec], the value a
// run gives RuntimeManager.spec) and, in [installReady], writes the guest launcher stand-in
// (GuestLauncherStandIn) and installs the rootfs with the app's own installer (device check, download,
// size and sha256 checks, extraction), so RuntimeManager.state is READY afterwards.
package app.zendanix.stubs

import android.content.Context
import app.zendanix.runtime.RuntimeInstallEvent
import app.zendanix.runtime.RuntimeInstaller
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeState
import kotlinx.coroutines.runBlocking

object StandInRuntime {
    private var served: RuntimeInstaller.RootfsSpec? = null

    /** The stand-in rootfs as the local registry serves it: its URLs, size and sha256. */
    @Synchronized
    fun spec(): RuntimeInstaller.RootfsSpec = served
        ?: LocalRegistryServer().serveRootfs(StandInRootfs.blob().readBytes()).also { served = it }

    fun installReady(context: Context): RuntimeState {
        GuestLauncherStandIn.install(context)
        RuntimeManager.spec = spec()
        if (!RuntimeManager.storage(context).isInstalled) {
            runBlocking { RuntimeManager.installNow(context) }
            val state = RuntimeManager.state.value
            check(state == RuntimeState.READY) {
                "stand-in runtime install ended $state: " +
                    (RuntimeManager.lastEvent.value as? RuntimeInstallEvent.Failed)?.message
            }
        }
        return RuntimeManager.init(context)
    }
}
