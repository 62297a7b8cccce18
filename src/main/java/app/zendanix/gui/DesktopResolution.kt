package app.zendanix.gui

/**
 * How many pixels the desktop renders at.
 *
 * Memory and CPU use grow with [pixels], which is why the larger choices say so in their
 * summaries.
 */
enum class DesktopResolution(val storageValue: String, val shortLabel: String, val label: String, val pixels: Int, val reference: String) {
    /**
     * The DEFAULT pixel count sits between HD and FULL_HD, so cost comparisons by pixels place it
     * there.
     */
    DEFAULT("default", "Auto", "Default", 1_600 * 900, "1600×900"),

    /** 480p is small; the desktop is never sized below 640×480. */
    SD("sd", "SD", "SD · 480p", 854 * 480, "854×480"),
    HD("hd", "HD", "HD · 720p", 1280 * 720, "1280×720"),
    FULL_HD("fullhd", "FHD", "Full HD · 1080p", 1920 * 1080, "1920×1080"),
    QHD("2k", "2K", "2K · 1440p", 2560 * 1440, "2560×1440"),
    UHD("4k", "4K", "4K · 2160p", 3840 * 2160, "3840×2160");

    val summary: String
        get() {
            val description = when (this) {
                DEFAULT -> "Default · about $reference, balanced"
                SD -> "SD · about $reference, lightest (never below 640×480 so apps fit)"
                HD -> "HD · about $reference"
                FULL_HD -> "Full HD · about $reference, sharper, uses more memory"
                QHD -> "2K · about $reference, uses much more memory and CPU"
                UHD -> "4K · about $reference, heaviest: for a large external display"
            }
            return "$description. Applies the next time the desktop starts."
        }

    companion object {
        /**
         * Null, unknown or outdated stored values fall back to DEFAULT, so loading a setting never
         * fails. Renaming a storageValue silently resets anyone who saved it.
         */
        fun parse(raw: String?): DesktopResolution = entries.firstOrNull { it.storageValue == raw } ?: DEFAULT
    }
}
