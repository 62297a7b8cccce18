package app.zendanix.media

import java.io.File
import java.io.InputStream

/**
 * Installs the guest-side hardware-encode tools (`ps-hwenc`, `ps-hwenc-ffmpeg`) into the guest root.
 *
 * The tools are read from the app's assets under [ASSET_DIR] and copied into [GUEST_BIN] inside
 * the rootfs, overwriting whatever is there when the contents differ.
 */
object HwEncodeGuestTools {

    /** Guest-relative destination for the installed scripts. */
    const val GUEST_BIN = "usr/local/bin"

    /** The files installed, in order. */
    val FILES = listOf("ps-hwenc", "ps-hwenc-ffmpeg")

    /** Asset directory the tools are read from. */
    const val ASSET_DIR = "hwenc"

    /**
     * Copy each tool from [open] (a lookup inside the APK's assets) into [rootfs]/[GUEST_BIN].
     *
     * Only rewrites a file whose bytes differ. A tool that cannot be opened or read is skipped.
     * Returns the number of files that were written.
     *
     * Taking [open] rather than an `AssetManager` keeps this class free of Android types.
     */
    fun install(rootfs: File, open: (String) -> InputStream): Int {
        val binDir = File(rootfs, GUEST_BIN)
        // Without a usable bin directory nothing can be installed, so zero writes are reported.
        if (!binDir.isDirectory && !binDir.mkdirs()) return 0
        var written = 0
        for (name in FILES) {
            // Any failure opening or reading an asset skips only that tool, and it is not counted.
            val source = runCatching { open("$ASSET_DIR/$name").use { it.readBytes() } }
                .getOrNull() ?: continue
            val target = File(binDir, name)
            // Checking the length first avoids reading the installed file when the sizes already
            // differ.
            if (target.isFile && target.length() == source.size.toLong() &&
                target.readBytes().contentEquals(source)
            ) {
                // Up to date; still make sure the executable bit is set.
                target.setExecutable(true, false)
                continue
            }
            // Write beside the destination and rename, so the target is never seen half-written.
            val temp = File(binDir, ".$name.tmp")
            temp.writeBytes(source)
            // Passing false for ownerOnly makes the tool executable for every user, not just the
            // owner.
            temp.setExecutable(true, false)
            if (temp.renameTo(target)) {
                written++
            } else {
                // After a failed rename the old target stays in place, the temp file is removed,
                // and nothing is counted.
                temp.delete()
            }
        }
        return written
    }
}
