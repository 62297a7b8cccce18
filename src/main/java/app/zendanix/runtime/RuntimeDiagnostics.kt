/*
 * Turns a byte count into a string with one decimal place, using 1024-based units.
 */
package app.zendanix.runtime

object RuntimeDiagnostics {
    fun formatBytes(bytes: Long): String {
        // For example, 1536 fails the GB and MB checks and reaches the KB branch, giving 1536 /
        // 1024 = "1.5 KB".
        if (bytes >= 1024L * 1024 * 1024) return "%.1f GB".format(bytes.toDouble() / (1024L * 1024 * 1024))
        if (bytes >= 1024L * 1024) return "%.1f MB".format(bytes.toDouble() / (1024L * 1024))
        if (bytes >= 1024L) return "%.1f KB".format(bytes.toDouble() / 1024L)
        return "$bytes B"
    }
}
