package app.zendanix.runtime

/** Progress and outcome events of a runtime install or remove. */
sealed class RuntimeInstallEvent {
    /** Bytes of the rootfs blob read so far out of [totalBytes] (the pinned size). */
    data class DownloadProgress(val bytesRead: Long, val totalBytes: Long) : RuntimeInstallEvent()

    /** The install or remove ended in [state] (FAILED or REPAIR_REQUIRED) for [message]. */
    data class Failed(val state: RuntimeState, val message: String) : RuntimeInstallEvent()
}
