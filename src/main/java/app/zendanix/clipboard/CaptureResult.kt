package app.zendanix.clipboard

/**
 * What happened when the phone clipboard was captured, with the [message] to show for it.
 */
enum class CaptureResult(val message: String) {
    /**
     * Each message is shown as is; only UNCHANGED leaves it empty.
     */
    ADDED("Saved"),
    MOVED_UP("Already saved — moved to the top"),
    NOTHING("The phone clipboard is empty"),
    SENSITIVE("Skipped — the app that copied it marked it private"),
    UNSUPPORTED("That kind of clip (a file or link) can't be saved here"),
    TOO_LARGE("Too large to save"),

    /** Nothing new on the phone clipboard; there is nothing to say about it. */
    UNCHANGED(""),
}
