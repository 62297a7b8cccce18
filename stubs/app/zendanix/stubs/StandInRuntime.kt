// STAND-IN (stubs/): sets up a run's guest runtime without the network or a device: writes the
// guest launcher stand-in (GuestLauncherStandIn), serves the stand-in rootfs tarball (StandInRootfs)
// from LocalRegistryServer on 127.0.0.1 and installs it with the app's own installer (download,
// size and sha256 checks, extraction), so RuntimeManager.state is READY afterwards. The device-ABI
// check of RuntimeManager.installNow is the one step left out (this machine is not arm64).
package app.zendanix.stubs

import android.content.Context
import app.zendanix.runtime.RuntimeCrashGuard
import app.zendanix.runtime.RuntimeInstallEvent
import app.zendanix.runtime.RuntimeInstaller
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeState
import kotlinx.coroutines.runBlocking

object StandInRuntime {
    fun installReady(context: Context): RuntimeState {
        GuestLauncherStandIn.install(context)
        val storage = RuntimeManager.storage(context)
        if (!storage.isInstalled) {
            var failure: String? = null
            LocalRegistryServer().use { server ->
                val spec = server.serveRootfs(StandInRootfs.tarball())
                runBlocking {
                    RuntimeCrashGuard.install(
                        storage = storage,
                        installer = RuntimeInstaller(storage),
                        spec = spec,
                        onEvent = { if (it is RuntimeInstallEvent.Failed) failure = it.message },
                        onState = {},
                        forceState = {},
                    )
                }
            }
            failure?.let { throw IllegalStateException("stand-in runtime install failed: $it") }
        }
        return RuntimeManager.init(context)
    }
}
