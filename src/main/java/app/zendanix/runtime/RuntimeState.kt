package app.zendanix.runtime

/** Lifecycle of the guest Linux rootfs, as [RuntimeManager.state] reports it. */
enum class RuntimeState {
    NOT_INSTALLED,
    DOWNLOADING,
    VERIFYING,
    EXTRACTING,
    CONFIGURING,
    READY,
    FAILED,
    REPAIR_REQUIRED,
    UNSUPPORTED_ABI,
}
