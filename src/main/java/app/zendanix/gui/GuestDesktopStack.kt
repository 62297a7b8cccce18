package app.zendanix.gui

import java.io.File

/**
 * What the embedded desktop needs the guest rootfs to actually contain, checked against the files
 * the packages ship.
 */
internal object GuestDesktopStack {

    /**
     * One thing the desktop needs on disk.
     *
     * [witness] is the path that only exists once [packageName] has been installed.
     */
    data class Requirement(val packageName: String, val witness: String)

    /**
     * Witness paths are relative, with no leading slash, because each is resolved as
     * File(rootfsDir, witness). A package may have several witnesses, and the missing lists report
     * it once if any of them is absent.
     */
    private const val LIB = "usr/lib/aarch64-linux-gnu"

    /** Packages the desktop cannot start without. */
    val REQUIREMENTS: List<Requirement> = listOf(
        // The compositor itself, and the desktop-shell plugin it loads.
        Requirement("weston", "usr/bin/weston"),
        Requirement("weston", "$LIB/weston/desktop-shell.so"),
        // The headless backend and the Xwayland module of libweston 14.
        Requirement("libweston-14-0", "$LIB/libweston-14/headless-backend.so"),
        Requirement("libweston-14-0", "$LIB/libweston-14/xwayland.so"),

        // X11-only clients.
        Requirement("xwayland", "usr/bin/Xwayland"),

        // A GUI terminal.
        Requirement("xterm", "usr/bin/xterm"),
        // Monospace font for the terminal.
        Requirement("fonts-dejavu-mono", "usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf"),
        // The UI font.
        Requirement("fonts-dejavu-core", "usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"),

        // Vulkan loader.
        Requirement("libvulkan1", "$LIB/libvulkan.so.1"),
        // SVG rendering.
        Requirement("librsvg2-2", "$LIB/librsvg-2.so.2"),
        // D-Bus client library.
        Requirement("libdbus-1-3", "$LIB/libdbus-1.so.3"),
    )

    /**
     * Enhancements the desktop can run without. Kept separate from [REQUIREMENTS] so their absence
     * is reported on its own rather than blocking the launch.
     */
    val OPTIONAL_REQUIREMENTS: List<Requirement> = listOf(
        // The session-bus daemon.
        Requirement("dbus-daemon", "usr/bin/dbus-daemon"),

        // PipeWire and its native protocol module.
        Requirement("pipewire-bin", "usr/bin/pipewire"),
        Requirement(
            "libpipewire-0.3-modules",
            "$LIB/pipewire-0.3/libpipewire-module-protocol-native.so",
        ),

        Requirement("libxcb-xfixes0", "$LIB/libxcb-xfixes.so.0"),
        Requirement("libxkbcommon0", "$LIB/libxkbcommon.so.0"),

        // Accessibility bus and the GTK2 AT-SPI bridge.
        Requirement("at-spi2-core", "usr/libexec/at-spi-bus-launcher"),
        Requirement("libatk-adaptor", "$LIB/gtk-2.0/modules/libatk-bridge.so"),

        // OCR binary.
        Requirement("tesseract-ocr", "usr/bin/tesseract"),
        // English language data; a binary without it counts as missing.
        Requirement("tesseract-ocr-eng", "usr/share/tesseract-ocr/5/tessdata/eng.traineddata"),
    )

    /** Optional capabilities absent from [rootfsDir], deduplicated in declaration order. */
    fun missingOptional(rootfsDir: File): List<String> = OPTIONAL_REQUIREMENTS
        .filterNot { File(rootfsDir, it.witness).exists() }
        .map { it.packageName }
        .distinct()

    /** Files absent from [rootfsDir], deduplicated in declaration order. */
    fun missing(rootfsDir: File): List<String> = REQUIREMENTS
        .filterNot { File(rootfsDir, it.witness).exists() }
        .map { it.packageName }
        .distinct()

    /**
     * Write the installed-stack marker into [rootfsDir] unless it is already there.
     *
     * Never throws: a marker that could not be written is ignored.
     */
    fun markInstalled(rootfsDir: File) {
        // A failure here, from mkdirs or writeText, must not reach the caller; it is swallowed,
        // and the next call tries again.
        runCatching {
            val marker = File(rootfsDir, LinuxGuiRuntime.GUEST_STACK_MARKER)
            // An existing marker is left untouched, so its content is never rewritten. A directory
            // at this path fails isFile, then writeText throws and is swallowed.
            if (!marker.isFile) {
                // The mkdirs result is ignored; if the parents could not be created, writeText
                // throws instead.
                marker.parentFile?.mkdirs()
                marker.writeText("weston-14\n")
            }
        }
    }
}
