package app.zendanix.gui

import java.io.File

/**
 * Availability of the embedded Linux GUI runtime.
 *
 * This is the single testable place that answers "can ZendaNix start a
 * Linux desktop right now, and if not, which concrete thing is missing". It is
 * deliberately pure: every fact it needs (was the Linux environment installed,
 * does this build carry the display-bridge native library, is the guest
 * graphical stack marker present in the guest rootfs) is handed in, so every
 * gating path can be driven without an installed rootfs or a device.
 */
object LinuxGuiRuntime {

    /** The three gates the desktop must pass, in the order they are checked. */
    enum class Gate {
        /** The Linux environment (Debian + proot rootfs) is not installed. */
        RUNTIME,

        /**
         * This build ships no display-bridge native core
         * (libzendanix_display_bridge.so).
         */
        DISPLAY_BRIDGE,

        /**
         * The guest rootfs has no marker of the graphical stack (Weston, the
         * input module, ps-capture).
         */
        GUEST_DESKTOP,
    }

    /**
     * Where the desktop stands. [Ready] means "nothing checked here blocks the
     * launch"; it does not promise the in-guest stack is healthy.
     */
    sealed interface Availability {
        data object Ready : Availability

        /** A concrete, human-readable reason the desktop cannot start. */
        data class Blocked(val gate: Gate, val detail: String) : Availability
    }

    /** The facts the runtime is assessed from. All of them are cheap local reads. */
    data class Facts(
        /** The Linux environment is installed and ready. */
        val runtimeReady: Boolean,
        /** `nativeLibraryDir/libzendanix_display_bridge.so` exists. */
        val displayBridgePresent: Boolean,
        /** The graphical-stack marker exists in the guest rootfs. */
        val guestDesktopInstalled: Boolean,
    )

    /** First blocked gate wins; [Ready] only when all three pass. */
    fun assess(facts: Facts): Availability = when {
        !facts.runtimeReady -> Availability.Blocked(
            Gate.RUNTIME,
            "The Linux environment is not installed. Install or repair it from Diagnostics, then " +
                "the desktop can be built on it.",
        )
        !facts.displayBridgePresent -> Availability.Blocked(
            Gate.DISPLAY_BRIDGE,
            "This build ships no display-bridge native core (the Surface → EGL → GLES2 half the " +
                "desktop mirrors frames into). The bridge library ships with the app, so this would " +
                "mean a broken build.",
        )
        !facts.guestDesktopInstalled -> Availability.Blocked(
            Gate.GUEST_DESKTOP,
            "The Linux environment has no graphical stack installed yet (Weston, the input module " +
                "and ps-capture live in the guest rootfs).",
        )
        else -> Availability.Ready
    }

    /** Build the facts from the live device state. */
    fun facts(
        runtimeReady: Boolean,
        nativeLibraryDir: File,
        rootfsDir: File,
    ): Facts = Facts(
        runtimeReady = runtimeReady,
        displayBridgePresent = File(nativeLibraryDir, DISPLAY_BRIDGE_LIB).isFile,
        guestDesktopInstalled = File(rootfsDir, GUEST_STACK_MARKER).isFile,
    )

    /** The short status line for the desktop screen. */
    fun summary(availability: Availability): String = when (availability) {
        Availability.Ready -> "Ready to start"
        is Availability.Blocked -> when (availability.gate) {
            Gate.RUNTIME -> "Linux environment not installed"
            Gate.DISPLAY_BRIDGE -> "Display bridge not in this build"
            Gate.GUEST_DESKTOP -> "Guest desktop stack not installed"
        }
    }

    /** One status row per gate, in check order. */
    fun checks(facts: Facts): List<Check> = listOf(
        Check(
            label = "Linux environment",
            value = if (facts.runtimeReady) "Ready" else "Not installed",
            state = if (facts.runtimeReady) CheckState.OK else CheckState.BLOCKED,
        ),
        Check(
            label = "Display bridge",
            value = if (facts.displayBridgePresent) "Present" else "Not in this build",
            state = if (facts.displayBridgePresent) CheckState.OK else CheckState.BLOCKED,
        ),
        Check(
            label = "Guest desktop stack",
            value = if (facts.guestDesktopInstalled) "Installed" else "Not installed",
            state = if (facts.guestDesktopInstalled) CheckState.OK else CheckState.BLOCKED,
        ),
    )

    data class Check(
        val label: String,
        val value: String,
        val state: CheckState,
    )

    enum class CheckState { OK, BLOCKED }

    /** The display-bridge native core's packaged library name. */
    const val DISPLAY_BRIDGE_LIB = "libzendanix_display_bridge.so"

    /**
     * Marker file (relative to the guest rootfs) whose presence means the
     * graphical stack is installed. A plain file fact.
     */
    const val GUEST_STACK_MARKER = "var/lib/zendanix/gui-stack"

    /** Short description of the display stack. */
    const val STACK_NOTE =
        "Stack: Weston composing in the existing Debian + proot environment, XWayland for X11 " +
            "applications, the display bridge mirroring frames onto this screen, with no VNC and " +
            "no remote display."
}
