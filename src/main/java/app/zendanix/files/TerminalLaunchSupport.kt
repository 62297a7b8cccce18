package app.zendanix.files

/**
 * Shared constants for "Open Terminal Here".
 *
 * The terminal is a **Linux-guest** surface only. An Android-backed area
 * (the shelf or a picked folder) is not a Linux guest directory, so it never
 * yields a [TerminalLaunch].
 */
public object TerminalLaunchSupport {
    /**
     * The explanation given when the launch target is an Android folder.
     */
    public const val ANDROID_BOUNDARY_MESSAGE: String =
        "Android folders are not Linux guest directories. Copy or move files into ZendaNix Linux to work with them in Terminal."
}
