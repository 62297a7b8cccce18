package app.zendanix.files

/**
 * The resolved "Open Terminal Here" launch: the target [areaId], the [kind] of
 * area it lives in, and the Linux [directory] to open the terminal in.
 *
 * Linux-guest-only by construction: [init] asserts the kind so a launch for an
 * Android-backed area cannot be constructed at all.
 */
data class TerminalLaunch(
    val areaId: AreaId,
    val kind: AreaKind,
    val directory: AreaPath,
) {
    init {
        // Require throws IllegalArgumentException, so building a launch for an Android-backed kind
        // fails at construction rather than later at launch.
        require(kind == AreaKind.GUEST_LINUX) {
            "Open Terminal Here is a Linux-guest launch; refusing kind $kind"
        }
    }
}
