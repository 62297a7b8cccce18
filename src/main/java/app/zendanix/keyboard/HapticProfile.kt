package app.zendanix.keyboard

/**
 * On-screen-keyboard haptic strength: the user picks how strong the tactile
 * tick is (or none at all), and what it feels like.
 */
enum class HapticProfile(val label: String, val blurb: String) {
    /** No vibration at all. */
    OFF("Off", "No vibration"),

    /** A faint, gentle tick — light and quiet. */
    SOFT("Soft", "A whisper of a tick — light and quiet"),

    /** The balanced default — a clear but restrained detent. */
    MEDIUM("Medium", "The balanced default — a clean detent"),

    /** A firmer, more present press for users who like deeper feedback. */
    FIRM("Firm", "A fuller, heavier press you can't miss"),

    /** The crispest, most mechanical profile — short, sharp and at full strength. */
    SHARP("Sharp", "Short, crisp and at full strength — a mechanical snap"),
}
