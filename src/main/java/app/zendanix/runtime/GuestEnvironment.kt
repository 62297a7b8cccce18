package app.zendanix.runtime

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

/** Files the guest's Debian needs before apt or the network work inside the rootfs. */
object GuestEnvironment {
    /** Used when the device gives no resolver addresses and the rootfs has none. */
    private val FALLBACK_RESOLVERS = listOf("8.8.8.8", "1.1.1.1")

    private const val APT_CONF = "etc/apt/apt.conf.d/99zendanix"
    /** proot cannot switch to apt's `_apt` user, so apt runs its downloads as root. */
    private const val APT_CONF_BODY = "APT::Sandbox::User \"root\";\n"

    /**
     * Writes `etc/resolv.conf` with [servers]; with none, keeps a file that already names a
     * resolver or writes the fallback ones. A link there (the image may point it at a host path)
     * is replaced by a plain file. False when the file could not be written.
     */
    fun ensureDnsResolvers(rootfs: File, servers: List<String>): Boolean = runCatching {
        val resolv = File(rootfs, "etc/resolv.conf")
        val path = resolv.toPath()
        val isLink = Files.isSymbolicLink(path)
        val current = if (!isLink && resolv.isFile) resolv.readText() else ""
        val wanted = servers.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (wanted.isEmpty() && current.lineSequence().any { it.trim().startsWith("nameserver ") }) {
            return@runCatching true
        }
        val body = (wanted.ifEmpty { FALLBACK_RESOLVERS }).joinToString("") { "nameserver $it\n" }
        if (body == current) return@runCatching true
        resolv.parentFile?.mkdirs()
        if (isLink) Files.delete(path)
        resolv.writeText(body)
        true
    }.getOrDefault(false)

    /** apt's working folders and settings: false when they could not be made. */
    fun ensureDebianBase(rootfs: File): Boolean = runCatching {
        listOf(
            "var/lib/apt/lists/partial",
            "var/cache/apt/archives/partial",
            "var/lib/dpkg/updates",
            "var/log/apt",
            "tmp",
        ).forEach { File(rootfs, it).mkdirs() }
        val status = File(rootfs, "var/lib/dpkg/status")
        if (!Files.exists(status.toPath(), LinkOption.NOFOLLOW_LINKS)) status.writeText("")
        val conf = File(rootfs, APT_CONF)
        if (!conf.isFile || conf.readText() != APT_CONF_BODY) {
            conf.parentFile?.mkdirs()
            conf.writeText(APT_CONF_BODY)
        }
        listOf("var/lib/apt/lists/partial", "var/cache/apt/archives/partial", "var/lib/dpkg").all {
            File(rootfs, it).isDirectory
        }
    }.getOrDefault(false)
}
