package app.zendanix.gui

import android.content.Context
import app.zendanix.runtime.RuntimeState
import app.zendanix.runtime.RuntimeStorage
import java.io.File

/**
 * Android side of [LinuxGuiRuntime]: finds the directories the GUI facts depend on and feeds them in.
 */
class LinuxGuiProbe(
    private val nativeLibraryDir: File,
    private val rootfsDir: File,
) {
    /**
     * Only the READY state counts as a ready runtime. Every other state reports it as not ready.
     */
    fun facts(runtimeState: RuntimeState): LinuxGuiRuntime.Facts =
        LinuxGuiRuntime.facts(
            runtimeReady = runtimeState == RuntimeState.READY,
            nativeLibraryDir = nativeLibraryDir,
            rootfsDir = rootfsDir,
        )

    fun availability(runtimeState: RuntimeState): LinuxGuiRuntime.Availability =
        LinuxGuiRuntime.assess(facts(runtimeState))

    companion object {
        /** Builds a probe from the application's native library directory and runtime storage. */
        fun forContext(context: Context): LinuxGuiProbe {
            val appContext = context.applicationContext
            // These directories come from the application context, so the activity or service
            // passed in does not change them.
            val nativeDir = appContext.applicationInfo.nativeLibraryDir
            return LinuxGuiProbe(
                nativeLibraryDir = File(nativeDir),
                rootfsDir = RuntimeStorage(appContext.noBackupFilesDir).rootfsDir,
            )
        }
    }
}
