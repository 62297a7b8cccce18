package app.zendanix.ui.theme

/**
 * The terminal / app monospace face, with a display label and a short description.
 */
enum class AppFont(val label: String, val blurb: String) {
    /**
     * Entry names are persisted by AppFonts, so renaming one resets saved selections to JETBRAINS.
     */
    JETBRAINS("JetBrains Mono", "The default — tall x-height, made for code"),
    SOURCE_CODE("Source Code Pro", "Adobe's clean, even-weight coding face"),
    PLEX("IBM Plex Mono", "Warm and slightly technical, very readable"),
    ROBOTO("Roboto Mono", "Android's own monospace, compact"),
    SPACE("Space Mono", "Geometric and distinctive"),
    SYSTEM("System monospace", "Whatever the device ships"),
}
