package app.zendanix.gui

import java.io.File

/**
 * The file format for the list of [DesktopWindow]s.
 */
object DesktopWindows {
    const val RELATIVE_PATH = "var/lib/zendanix/gui/windows.txt"

    /**
     * One window per line: `<id>\t<focused 0|1>\t<app id>\t<title>`. The title is last and may
     * contain the delimiter; reading splits on at most four fields for that reason.
     */
    const val VERSION_LINE = "v1"

    fun hostFile(rootfs: File): File = File(rootfs, RELATIVE_PATH)

    fun parse(text: String?): List<DesktopWindow> {
        if (text.isNullOrEmpty()) return emptyList()
        val lines = text.lineSequence().iterator()
        // Without the version line on top, nothing is read, rather than guessing at another
        // format.
        if (!lines.hasNext() || lines.next().trim() != VERSION_LINE) return emptyList()
        val windows = mutableListOf<DesktopWindow>()
        while (lines.hasNext()) {
            val line = lines.next()
            if (line.isBlank()) continue
            // Tabs inside the title survive. "3\t1\tapp\ta\tb" gives the title "a\tb".
            val fields = line.split('\t', limit = 4)
            // Short lines and non-numeric ids are skipped rather than failing the whole list.
            if (fields.size < 4) continue
            val id = fields[0].toIntOrNull() ?: continue
            windows += DesktopWindow(
                id = id,
                focused = fields[1] == "1",
                appId = fields[2],
                title = fields[3],
            )
        }
        return windows
    }
}
