package app.zendanix.gui

/**
 * The renderer state parsed from the `gpu: …` line of the desktop-launch log.
 */
sealed interface GpuStatus {

    /** Rendering runs on a hardware GPU device. */
    data class Accelerated(val vendor: String, val device: String, val detail: String) : GpuStatus

    /** Rendering falls back to software; [reason] says why. */
    data class Software(val reason: String) : GpuStatus

    /** Nothing to report yet: the log carried no `gpu:` line. */
    data object Unknown : GpuStatus

    /** A short, UI-ready summary for the status row. */
    fun summary(): String = when (this) {
        is Accelerated -> "On the GPU: $device"
        is Software -> "Software rendering ($reason)"
        Unknown -> "Not checked yet"
    }

    companion object {
        /** The prefix the probe verdict is logged under. */
        private const val PREFIX = "gpu: "

        /**
         * Vendor is one token and the greedy device runs to the last " (", so "accelerated
         * Qualcomm Adreno (TM) 740 (vulkan 1.3)" gives vendor "Qualcomm", device "Adreno (TM)
         * 740", detail "vulkan 1.3".
         */
        private val ACCELERATED = Regex("""accelerated (\S+) (.+) \((.*)\)""")
        private val SOFTWARE = Regex("""software \((.*)\)""")

        /**
         * Parse the `gpu: …` verdict out of the raw desktop-launch log. Scans from the end for the
         * last `gpu: ` line. Returns [Unknown] when there is no such line.
         */
        fun fromLog(lines: List<String>): GpuStatus {
            // The last matching line wins if the probe logged more than once; trimming drops
            // trailing whitespace that would make matchEntire fail.
            val line = lines.lastOrNull { it.startsWith(PREFIX) }
                ?.removePrefix(PREFIX)
                ?.trim()
                ?: return Unknown

            ACCELERATED.matchEntire(line)?.let { m ->
                return Accelerated(vendor = m.groupValues[1], device = m.groupValues[2], detail = m.groupValues[3])
            }
            // "software ()" yields an empty reason.
            SOFTWARE.matchEntire(line)?.let { m ->
                return Software(reason = m.groupValues[1])
            }
            // A `gpu: ` line we don't recognise — surface it as a software reason so it isn't silently dropped.
            return Software(reason = "unrecognised probe result")
        }
    }
}
