package app.zendanix.keyboard

import android.content.Context
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Plays key haptics through [Vibrator] with cached [VibrationEffect]s.
 *
 * [press]/[commit]/[repeat] read the [HapticProfile] from
 * [KeyboardSettings.current], look up that profile's effects in [built]
 * (building them on first use) and call [Vibrator.vibrate].
 *
 * Amplitude is honoured via [VibrationEffect.createOneShot] whenever
 * [Vibrator.hasAmplitudeControl]; without it, pulses fall back to a
 * predefined effect (API 29+) or a default-amplitude one-shot.
 *
 * On API 33+ every pulse is tagged with `VibrationAttributes.USAGE_TOUCH`.
 *
 * All vibration is wrapped so a vibrator failure can never crash the service.
 */
class KeyboardHaptics(context: Context) {

    private val appContext: Context = context.applicationContext

    init {
        // Kotlin runs init blocks and property initialisers in declaration order, so this load
        // happens before the vibrator is obtained and before any effect is built.
        KeyboardSettings.load(appContext)
    }

    private val vibrator: Vibrator? = obtain(appContext)
    /**
     * Read once at construction; every cached effect is built according to this value.
     */
    private val amplitudeControl: Boolean = vibrator?.hasAmplitudeControl() == true

    /** Touch-usage attributes on API 33+, otherwise null. */
    private val touchAttributes: VibrationAttributes? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH)
        } else {
            null
        }
    }

    /**
     * Pre-built one-shot pulses for one profile, lazily filled by [effectsFor] on
     * first use of a profile and then reused.
     */
    private class Built(
        val press: VibrationEffect,
        val commit: VibrationEffect,
        val repeat: VibrationEffect,
    )

    /** The touch-down pulse. */
    fun press() = play({ it.press }, KeyboardSettings.current.haptic)

    /** The commit pulse. */
    fun commit() = play({ it.commit }, KeyboardSettings.current.haptic)

    /** A light repeat-tick. */
    fun repeat() = play({ it.repeat }, KeyboardSettings.current.haptic)

    /** Previews [profile] once (commit pulse), used by the settings screen. */
    fun preview(profile: HapticProfile) = play({ it.commit }, profile)

    private fun play(
        pick: (Built) -> VibrationEffect,
        profile: HapticProfile,
    ) {
        // OFF returns before any cache lookup or effect building.
        if (profile == HapticProfile.OFF) return
        val vib = vibrator ?: return
        val built = effectsFor(profile) ?: return
        try {
            val effect = pick(built)
            val attrs = touchAttributes
            // attrs is only non-null on API 33+. The explicit version check keeps the API 33
            // vibrate overload behind an SDK guard.
            if (attrs != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vib.vibrate(effect, attrs)
            } else {
                vib.vibrate(effect)
            }
        } catch (_: Throwable) {
            // Vibrator failures must never crash the input service.
        }
    }

    /**
     * Returns the pre-built [Built] effects for [profile], constructing and
     * caching them on first use of that profile. A profile without a
     * [HapticSpec] resolves to no vibration.
     */
    private fun effectsFor(profile: HapticProfile): Built? {
        // The cache is keyed by ordinal, so each profile is built at most once per instance.
        built[profile.ordinal]?.let { return it }
        // A null result is not cached, so a profile without a spec looks up HapticSpec again on
        // every call.
        val spec = HapticSpec.of(profile) ?: return null // no spec: no vibration
        val fresh = Built(
            press = effect(spec.press, spec.pressPredefined),
            commit = effect(spec.commit, spec.commitPredefined),
            repeat = effect(spec.repeat, spec.repeatPredefined),
        )
        built[profile.ordinal] = fresh
        return fresh
    }

    /** Indexed by [HapticProfile.ordinal], filled lazily by [effectsFor]. */
    private val built = arrayOfNulls<Built>(HapticProfile.entries.size)

    private fun effect(
        pulse: HapticSpec.Pulse,
        predefined: Int,
    ): VibrationEffect =
        if (amplitudeControl) {
            // createOneShot throws IllegalArgumentException unless ms > 0 and the amplitude is
            // 1..255 or -1.
            VibrationEffect.createOneShot(pulse.millis, pulse.amplitude)
        } else {
            // Without amplitude control: predefined effect on API 29+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VibrationEffect.createPredefined(predefined)
            } else {
                // Older APIs: one-shot at the pulse duration with the default amplitude (-1).
                VibrationEffect.createOneShot(pulse.millis, /* amplitude= */ -1)
            }
        }

    private fun obtain(context: Context): Vibrator? {
        // API 31+ goes through VibratorManager; older APIs use the single accessor.
        val vib =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager =
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        // Null on hardware without a vibrator, so play returns early and builds nothing.
        return vib?.takeIf { it.hasVibrator() }
    }
}
