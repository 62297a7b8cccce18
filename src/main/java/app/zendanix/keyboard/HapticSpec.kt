package app.zendanix.keyboard

import android.os.VibrationEffect

/**
 * The timed-pulse realization of a [HapticProfile] — one [Pulse] each for
 * press, commit and repeat — plus matching predefined [VibrationEffect]
 * constants for each.
 */
data class HapticSpec(
    val press: Pulse,
    val commit: Pulse,
    val repeat: Pulse,
    /** Predefined effect used for a press. */
    val pressPredefined: Int,
    val commitPredefined: Int,
    val repeatPredefined: Int,
) {
    /** One timed pulse: how long it buzzes and how strongly. */
    data class Pulse(val millis: Long, val amplitude: Int)

    companion object {
        /** Resolve a profile to its concrete feel; null for [HapticProfile.OFF]. */
        fun of(profile: HapticProfile): HapticSpec? = when (profile) {
            // Null lets callers skip vibrating entirely rather than play a zero-strength pulse.
            HapticProfile.OFF -> null
            HapticProfile.SOFT -> HapticSpec(
                press = Pulse(millis = 6, amplitude = 70),
                commit = Pulse(millis = 10, amplitude = 110),
                repeat = Pulse(millis = 4, amplitude = 45),
                pressPredefined = VibrationEffect.EFFECT_TICK,
                commitPredefined = VibrationEffect.EFFECT_TICK,
                repeatPredefined = VibrationEffect.EFFECT_TICK,
            )
            // Predefined effects climb with the profile, from TICK through CLICK to HEAVY_CLICK.
            HapticProfile.MEDIUM -> HapticSpec(
                press = Pulse(millis = 10, amplitude = 150),
                commit = Pulse(millis = 16, amplitude = 200),
                repeat = Pulse(millis = 6, amplitude = 90),
                pressPredefined = VibrationEffect.EFFECT_TICK,
                commitPredefined = VibrationEffect.EFFECT_CLICK,
                repeatPredefined = VibrationEffect.EFFECT_TICK,
            )
            HapticProfile.FIRM -> HapticSpec(
                press = Pulse(millis = 14, amplitude = 215),
                commit = Pulse(millis = 22, amplitude = 255),
                repeat = Pulse(millis = 8, amplitude = 130),
                pressPredefined = VibrationEffect.EFFECT_CLICK,
                commitPredefined = VibrationEffect.EFFECT_HEAVY_CLICK,
                repeatPredefined = VibrationEffect.EFFECT_TICK,
            )
            // SHARP uses shorter pulses than FIRM but full 255 amplitude on press and commit,
            // trading length for strength.
            HapticProfile.SHARP -> HapticSpec(
                press = Pulse(millis = 7, amplitude = 255),
                commit = Pulse(millis = 12, amplitude = 255),
                repeat = Pulse(millis = 5, amplitude = 200),
                pressPredefined = VibrationEffect.EFFECT_HEAVY_CLICK,
                commitPredefined = VibrationEffect.EFFECT_HEAVY_CLICK,
                repeatPredefined = VibrationEffect.EFFECT_CLICK,
            )
        }
    }
}
