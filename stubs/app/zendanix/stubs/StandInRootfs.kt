// STAND-IN (stubs/): the rootfs blob a run serves from LocalRegistryServer instead of the pinned Debian
// blob: a real Debian minbase (RuntimePin's suite) made with Debian's `debootstrap` for this machine's
// own architecture, cleaned as `apt-get clean` leaves it (no package lists or downloaded debs, as in the
// registry's image) and packed as the registry's layer blob (tar.gz). It is made once per machine into
// ~/.cache/zendanix (the environment variable ZENDANIX_CACHE names another folder) and reused; a lock file
// and an atomic rename keep two JVMs from making it at once. Needs root, debootstrap and Debian's mirror.
package app.zendanix.stubs

import app.zendanix.runtime.RuntimeStorage
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object StandInRootfs {
    const val SUITE = "trixie"
    private const val MIRROR = "http://deb.debian.org/debian"

    private val cacheDir: File =
        File(System.getenv("ZENDANIX_CACHE") ?: "${System.getProperty("user.home")}/.cache/zendanix")

    /** The packed rootfs, made first when this machine has none yet (about a minute). */
    @Synchronized
    fun blob(): File {
        val blob = File(cacheDir, "debian-$SUITE-minbase-${System.getProperty("os.arch")}.tar.gz")
        if (blob.isFile) return blob
        cacheDir.mkdirs()
        RandomAccessFile(File(cacheDir, "rootfs.lock"), "rw").use { lockFile ->
            lockFile.channel.lock().use { if (!blob.isFile) make(blob) }
        }
        return blob
    }

    private fun make(blob: File) {
        System.err.println("Making the stand-in Debian rootfs (once per machine) into $blob")
        val work = Files.createTempDirectory(cacheDir.toPath(), "build").toFile()
        val rootfs = File(work, "rootfs")
        run(work, "debootstrap", "--variant=minbase", SUITE, rootfs.path, MIRROR)
        File(rootfs, "var/lib/apt/lists").listFiles()?.filter { it.isFile }?.forEach { it.delete() }
        File(rootfs, "var/cache/apt/archives").listFiles()?.filter { it.isFile }?.forEach { it.delete() }
        File(rootfs, "var/cache/apt").listFiles()?.filter { it.name.endsWith(".bin") }?.forEach { it.delete() }
        val packed = File(work, blob.name)
        run(work, "tar", "--numeric-owner", "-czf", packed.path, "-C", rootfs.path, ".")
        Files.move(packed.toPath(), blob.toPath(), StandardCopyOption.ATOMIC_MOVE)
        RuntimeStorage.deleteTree(work)
    }

    private fun run(work: File, vararg command: String) {
        val log = File(work, "make.log")
        val process = ProcessBuilder(*command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        if (process.waitFor() != 0) {
            throw IOException("${command.first()} failed (see $log): " + log.readLines().takeLast(5).joinToString(" | "))
        }
    }
}
