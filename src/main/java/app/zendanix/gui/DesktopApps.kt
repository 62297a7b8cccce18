package app.zendanix.gui

import java.io.File

/**
 * Read-only discovery of the desktop session's launchers, parsed from the
 * freedesktop.org desktop entries under the guest rootfs. Entry content is only
 * read and parsed to data here, never executed.
 */
object DesktopApps {

    /** Entry directories in lookup order; the first file with a given id wins. */
    val ENTRY_DIRS: List<String> = listOf(
        "root/.local/share/applications",
        "usr/local/share/applications",
        "usr/share/applications",
    )

    /** Entries withheld from the launcher. */
    private val HIDDEN_IDS: Set<String> = setOf(
        "xfce4-session-logout",
    )

    /** Searched in order under the hicolor icon theme. */
    private val ICON_SIZES = listOf(
        "", "", "", "", "", "",
    )

    /** Parse one entry. Only `[Desktop Entry]` group keys form the result; any other
     *  group's lines are discarded. Returns null for a hidden, non-`Application`, or
     *  malformed entry. */
    fun parse(id: String, text: String): DesktopApp? {
        val fields = HashMap<String, String>()
        var inMainGroup = false
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            if (trimmed.startsWith("[")) {
                inMainGroup = trimmed == "[Desktop Entry]"
                continue
            }
            if (!inMainGroup) continue
            val eq = trimmed.indexOf('=')
            if (eq <= 0) continue
            val key = trimmed.substring(0, eq).trim()
            // Localized keys are skipped; only the unlocalized value is used.
            if ('[' in key) continue
            fields.putIfAbsent(key, trimmed.substring(eq + 1).trim())
        }
        if (fields["Type"] != "Application") return null
        if (fields["NoDisplay"].equals("true", ignoreCase = true)) return null
        if (fields["Hidden"].equals("true", ignoreCase = true)) return null
        val name = fields["Name"]?.takeIf { it.isNotBlank() } ?: return null
        val rawExec = fields["Exec"] ?: return null
        val command = stripFieldCodes(rawExec).takeIf { it.isNotBlank() } ?: return null
        val icon = fields["Icon"]?.takeIf { it.isNotBlank() }
        return DesktopApp(
            id = id,
            name = name,
            command = command,
            iconName = icon,
            terminal = fields["Terminal"].equals("true", ignoreCase = true),
            settings = isSettingsEntry(fields["Categories"]),
        )
    }

    /** True when the entry's categories name one of the desktop's settings categories. */
    private fun isSettingsEntry(categories: String?): Boolean =
        categories?.split(*charArrayOf())?.any {
            it == "Settings" || it == "DesktopSettings" || it == "X-XFCE-SettingsDialog"
        } ?: false

    /** Delete `%`-field codes: `%%` is a literal percent and any other `%` plus the
     *  following character is removed; a trailing lone `%` is kept. */
    fun stripFieldCodes(exec: String): String {
        val stripped = buildString {
            var i = 0
            while (i < exec.length) {
                val c = exec[i]
                if (c == '%' && i + 1 < exec.length) {
                    if (exec[i + 1] == '%') append('%')
                    i += 2
                } else {
                    append(c)
                    i++
                }
            }
        }
        return stripped.replace(Regex(""), " ").trim()
    }

    /** exo-open helper categories mapped to the binary launched in their place. */
    private val EXO_HELPERS = mapOf(
        "FileManager" to "thunar",
        "TerminalEmulator" to "xfce4-terminal",
        "WebBrowser" to "chromium-browser",
    )
    private val EXO_OPEN = Regex("^exo-open --launch (\\w+)(.*)$")

    /**
     * Command line to launch [app]. An `exo-open --launch` command with a known helper
     * category is rebuilt from [EXO_HELPERS]; everything else keeps its own command.
     * Terminal apps are run inside xterm.
     */
    fun launchCommand(app: DesktopApp): String {
        val helper = EXO_OPEN.matchEntire(app.command)
        val base = helper?.let {
            EXO_HELPERS[it.groupValues[1]]?.let { replacement ->
                (replacement + it.groupValues[2]).trim()
            }
        } ?: app.command
        return if (!app.terminal) base else "xterm -e " + base
    }

    /** Discover the session's launchers under the rootfs directory [rootfs]. Files that
     *  cannot be read or are not Application entries are skipped. Non-settings apps come
     *  first, each group ordered by name, case-insensitively. */
    fun scan(rootfs: File): List<DesktopApp> {
        val byId = LinkedHashMap<String, DesktopApp>()
        for (dir in ENTRY_DIRS) {
            val entries = File(rootfs, dir).listFiles { file ->
                file.isFile && file.name.endsWith(".desktop")
            } ?: continue
            for (entry in entries.sortedBy { it.name }) {
                val id = entry.name.removeSuffix(".desktop")
                if (id in HIDDEN_IDS || id in byId) continue
                val app = runCatching { parse(id, entry.readText()) }.getOrNull() ?: continue
                byId[id] = app
            }
        }
        return byId.values.sortedWith(
            compareBy<DesktopApp> { it.settings }.thenBy { it.name.lowercase() },
        )
    }

    /**
     * Resolve an icon name to a PNG file under the rootfs, or null. Absolute names are
     * taken relative to the rootfs; other names are looked up in the hicolor theme and
     * then in the pixmaps directory.
     */
    fun resolveIcon(rootfs: File, iconName: String?): File? {
        if (iconName.isNullOrBlank()) return null
        if (iconName.startsWith("/")) {
            return File(rootfs, iconName.removePrefix("/")).takeIf {
                it.isFile && it.name.endsWith(".png")
            }
        }
        for (size in ICON_SIZES) {
            if (size == "scalable") continue
            val file = File(rootfs, "usr/share/icons/hicolor/$size/apps/$iconName.png")
            if (file.isFile) return file
        }
        return File(rootfs, "usr/share/pixmaps/$iconName.png").takeIf { it.isFile }
    }
}
