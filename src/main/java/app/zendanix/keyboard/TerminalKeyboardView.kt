package app.zendanix.keyboard

/**
 * All durations are in milliseconds. Hold and first repeat both take 350 ms.
 */
private const val HOLD_THRESHOLD_MS = 350L

private const val REPEAT_INITIAL_DELAY_MS = 350L

private const val REPEAT_INTERVAL_MS = 60L

private const val PRESS_ANIM_IN_MS = 70L

private const val PRESS_ANIM_OUT_MS = 110L

private const val PRESS_SCALE_PEAK = 1.03f

private const val SNAP_TOLERANCE_DP = 8f
