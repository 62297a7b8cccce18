package app.zendanix.files

/**
 * The typed result of resolving an "Open Terminal Here" launch: either a
 * [TerminalLaunch] ready to use, or a refusal carrying its reason.
 */
sealed interface TerminalLaunchResolution {
    /** A present Linux-guest launch target. */
    data class Ready(val launch: TerminalLaunch) : TerminalLaunchResolution

    /** The resolver refused (no launch built), with the [reason]. */
    data class NotSupported(val reason: String) : TerminalLaunchResolution
}
