// STAND-IN (stubs/): makes the small rootfs tarball (tar.gz, the format of the registry's layer
// blob) that a run serves from LocalRegistryServer instead of the pinned Debian blob.
package app.zendanix.stubs

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object StandInRootfs {
    /** A Debian-shaped tree: etc/os-release, /root, /tmp, usr/bin and the bin -> usr/bin link. */
    fun tarball(): ByteArray {
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(GZIPOutputStream(bytes)).use { tar ->
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            for (dir in listOf("etc/", "root/", "tmp/", "usr/", "usr/bin/", "var/")) {
                tar.putArchiveEntry(TarArchiveEntry(dir).apply { mode = 0x41ed })
                tar.closeArchiveEntry()
            }
            val osRelease = "PRETTY_NAME=\"Debian GNU/Linux 13 (trixie)\"\nID=debian\n".toByteArray()
            tar.putArchiveEntry(TarArchiveEntry("etc/os-release").apply { size = osRelease.size.toLong(); mode = 0x81a4 })
            tar.write(osRelease)
            tar.closeArchiveEntry()
            tar.putArchiveEntry(TarArchiveEntry("bin", TarArchiveEntry.LF_SYMLINK).apply { linkName = "usr/bin" })
            tar.closeArchiveEntry()
        }
        return bytes.toByteArray()
    }
}
