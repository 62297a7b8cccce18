package app.zendanix.gui

import java.io.File

/**
 * Agent-control switch kept as a sentinel file inside the guest rootfs. Android only
 * toggles the file and reads the activity file's timestamp and contents.
 */
object DesktopAgentControl {
    private const val ENABLED_RELATIVE = "var/lib/zendanix/gui/agent-control.enabled"
    private const val ACTIVITY_RELATIVE = "var/lib/zendanix/gui/agent-activity"
    const val ACTIVE_MS = 6_000L

    const val SYNC_COMMAND = "/extra/gui/native/ps-desktop-use-mcp sync"

    fun isEnabled(rootfs: File): Boolean = File(rootfs, ENABLED_RELATIVE).exists()

    fun setEnabled(rootfs: File, enabled: Boolean): Boolean {
        val sentinel = File(rootfs, ENABLED_RELATIVE)
        return runCatching {
            if (enabled) {
                sentinel.parentFile?.mkdirs()
                sentinel.writeText("")
            } else {
                sentinel.delete()
            }
            sentinel.exists() == enabled
        }.getOrDefault(false)
    }

    /** The recorded action while enabled and touched within [ACTIVE_MS]; otherwise null. */
    fun activity(rootfs: File, nowMs: Long = System.currentTimeMillis()): DesktopAgentActivity? {
        if (!isEnabled(rootfs)) return null
        val activityFile = File(rootfs, ACTIVITY_RELATIVE)
        val mtime = activityFile.lastModified()
        if (mtime == 0L || nowMs - mtime > ACTIVE_MS) return null
        return runCatching { parseActivity(activityFile.readText()) }.getOrNull()
    }

    /** The first line holds the `<agent>` and `<tool>` fields; malformed input yields null. */
    fun parseActivity(text: String): DesktopAgentActivity? {
        val fields = text.lineSequence().firstOrNull()?.split(*charArrayOf())
        return fields?.takeIf { it.size >= 2 && it[0].isNotBlank() }?.let {
            DesktopAgentActivity(agent = it[0].trim(), tool = it[1].trim())
        }
    }
}
