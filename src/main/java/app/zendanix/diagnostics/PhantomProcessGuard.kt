package app.zendanix.diagnostics

import android.content.ContentResolver
import android.os.Build
import android.provider.Settings

/**
 * Read-only detector for Android 12+ phantom-process killing, which can kill long-running
 * child processes of the app. Reports whether it is active and how to turn it off.
 */
object PhantomProcessGuard {

    /** Settings values → a pure classification (null means unset or unreadable). */
    fun classify(sdk: Int, monitorPhantomProcs: Boolean?, maxPhantomProcesses: Long?): State {
        if (sdk < Build.VERSION_CODES.S) {
            // Below Android 12 nothing is enforced, so there is no guidance.
            return State(true, "not enforced (Android < 12)", "")
        }
        // Unset or unreadable (null) counts as on; only an explicit false turns the monitor off.
        val monitorOff = monitorPhantomProcs == false
        // Below Android 13, a limit raised above the default 32 also counts as safe.
        val limitRaised = maxPhantomProcesses != null && maxPhantomProcesses > 32L
        // From API 33 a raised limit no longer counts. Example: monitor null, limit 64 is ok at
        // sdk 32 but active at sdk 33.
        return if (!monitorOff && (!limitRaised || sdk >= Build.VERSION_CODES.TIRAMISU)) {
            State(
                ok = false,
                label = "ACTIVE — long builds and agent runs WILL be killed",
                guidance = if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    "Fix (once): Settings → Developer options → enable \"Disable child " +
                        "process restrictions\". Also set ZendaNix's battery to Unrestricted."
                } else {
                    "Fix (once, from a computer): adb shell \"settings put global " +
                        "settings_enable_monitor_phantom_procs false\" — then fully restart " +
                        "this app. Also set ZendaNix's battery to Unrestricted."
                },
            )
        } else {
            State(
                ok = true,
                label = "disabled — long builds and agents are safe",
                guidance = "",
            )
        }
    }

    /** Live read of the two global settings. */
    fun resolve(resolver: ContentResolver, sdk: Int): State {
        // Anything other than "false" or "0" means the monitor is on.
        val monitor = Settings.Global.getString(resolver, "settings_enable_monitor_phantom_procs")
            ?.let { !it.equals("false", ignoreCase = true) && it != "0" }
        // A non-numeric value becomes null and is treated as not raised.
        val max = Settings.Global.getString(resolver, "device_config_activity_manager_max_phantom_processes")
            ?.toLongOrNull()
        return classify(sdk, monitor, max)
    }

    /**
     * guidance is empty whenever ok is true.
     */
    data class State(val ok: Boolean?, val label: String, val guidance: String)
}
