package app.zendanix.runtime

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/** SHA-256 helpers for the rootfs blob (and the update APK). */
object RuntimeChecksum {
    /** True when the two hex digests name the same bytes: case-insensitive, compared in constant time. */
    fun matches(actualHex: String, expectedHex: String): Boolean {
        val a = actualHex.trim().lowercase().toByteArray()
        val b = expectedHex.trim().lowercase().toByteArray()
        return a.isNotEmpty() && MessageDigest.isEqual(a, b)
    }

    fun sha256Hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
        return hex(digest.digest())
    }

    fun sha256Hex(file: File): String = file.inputStream().use { sha256Hex(it) }

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
