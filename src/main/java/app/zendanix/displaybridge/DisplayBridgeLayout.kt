package app.zendanix.displaybridge

import java.io.File

/**
 * Filesystem layout shared between the Android host side of the bridge and the
 * ZendaNix guest image. Both sides must agree on these paths exactly; keeping
 * them in one place makes that contract explicit.
 */
object DisplayBridgeLayout {
    /** Filename of the native bridge library. */
    const val BRIDGE_LIB_NAME = "libzendanix_display_bridge.so"

    /** Guest-side path (relative to the rootfs root) of the desktop frame socket. */
    const val GUEST_SOCKET_PATH = "var/lib/zendanix/gui/bridge.sock"

    /** Guest-side directory holding the bridge socket. */
    const val GUEST_SOCKET_DIR = "var/lib/zendanix/gui"

    /** The same socket as seen from the Android host: `<rootfs>/var/lib/zendanix/gui/bridge.sock`. */
    fun hostSocketFile(rootfsDir: File): File = File(rootfsDir, GUEST_SOCKET_PATH)
}
