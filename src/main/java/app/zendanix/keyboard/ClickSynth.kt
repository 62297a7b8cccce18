package app.zendanix.keyboard

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Pure synthesizer that renders a [SoundStyle] keystroke as raw 16-bit mono PCM. No Android
 * `AudioTrack`/`MediaPlayer` or any I/O lives here, just math + byte conversion.
 * Each style is a parametric envelope (see doc comments on each).
 */
object ClickSynth {
    /** Sample rate in Hz for every rendered buffer. */
    const val SAMPLE_RATE = 44_100

    /**
     * Peak amplitude (fraction of full 16-bit scale) every style is normalized to before the tail
     * fade is applied. A little headroom (0.9) avoids hard clipping at full scale.
     */
    const val PEAK = 0.9

    /**
     * Renders [style] to a mono signed-16-bit-PCM sample array at [sampleRate] Hz.
     *
     * - [SoundStyle.CLICK] — a very short (~14ms) sharp transient: a bright, fast-decaying noise
     *   burst plus a brief high sine ping, with almost no body.
     * - [SoundStyle.SOFT] — a slightly longer (~26ms) and softer/rounder decay: smooth envelope,
     *   low-mid sine body, no noise transient.
     * - [SoundStyle.THOCK] — still short (~38ms) but heavier: a low pitch-dropping thud with a fast
     *   noise transient layered over a slightly slower body decay.
     */
    fun render(style: SoundStyle, sampleRate: Int = SAMPLE_RATE): ShortArray {
        val durationMs = when (style) {
            SoundStyle.CLICK -> 14
            SoundStyle.SOFT -> 26
            SoundStyle.THOCK -> 38
        }
        // Integer division truncates, so CLICK at 44100 Hz gives 14 * 44100 / 1000 = 617 samples.
        val n = durationMs * sampleRate / 1000
        val x = DoubleArray(n)

        // Deterministic LCG so no Math.random()/global state — keeps rendering reproducible.
        var seed = 0x2F6E2B1L

        fun noise(): Double {
            // Long multiplication wraps modulo 2^64, which this generator relies on. The seed
            // restarts on every call, so each style always renders the same samples.
            seed = seed * 6364136223846793005L + 1442695040888963407L
            // The top 31 bits span 0 until 2^31, and dividing by 2^30 maps them to [0, 2), so the
            // result lies in [-1, 1).
            return ((seed ushr 33).toInt() / 1073741824.0) - 1.0
        }

        for (i in 0 until n) {
            val t = i.toDouble() / sampleRate
            x[i] = when (style) {
                // Fast, noisy transient + brief high ping; very short envelope ≈ a sharp "tick".
                SoundStyle.CLICK -> {
                    val noiseFast = 0.55 * noise() * exp(-t / 0.0011)
                    val ping = 0.75 * sin(2.0 * PI * 3200.0 * t) * exp(-t / 0.0022)
                    noiseFast + ping
                }
                // Two-partial sine body with a gentle (non-harsh) attack; no noise transient.
                // Soft attack is ~1.2ms under a ~6.5ms decay ≈ a rounded low-mid tap.
                SoundStyle.SOFT -> {
                    val attack = minOf(t / 0.0012, 1.0)
                    val env = attack * exp(-t / 0.0065)
                    val body = sin(2.0 * PI * 520.0 * t) * 0.85 +
                        sin(2.0 * PI * 1040.0 * t) * 0.25
                    env * body
                }
                // Low pitch-drop thud + fast noise transient over a slightly slower body decay ≈ a
                // solid, heavier "thock".
                SoundStyle.THOCK -> {
                    // Pitch falls linearly from 240 Hz to 130 Hz over the first 20 ms, then holds
                    // at 130 Hz.
                    val pitchHz = 240.0 - (minOf(t / 0.020, 1.0) * 110.0)
                    val thud = sin(2.0 * PI * pitchHz * t) * 0.9 * exp(-t / 0.009)
                    val thockTick = 0.45 * noise() * exp(-t / 0.0008)
                    // A second noise burst starts 14 ms in.
                    val bodyNoise = if (t > 0.014) 0.28 * noise() * exp(-(t - 0.014) / 0.0009) else 0.0
                    thud + thockTick + bodyNoise
                }
            }
        }

        // Normalize every style to a fixed fraction of full scale and fade the tail to silence
        // (tiny click avoidance).
        val peak = x.maxOf { kotlin.math.abs(it) }.coerceAtLeast(1e-9)
        // This is 44 samples at 44100 Hz. Below 1000 Hz it is 0, and the fade branch never runs,
        // so there is no division by zero.
        val fade = sampleRate / 1000 // ~1ms tail fade
        val out = ShortArray(n)
        for (i in 0 until n) {
            // Gain reaches exactly 0 on the last sample.
            val fadeGain = if (i >= n - fade) (n - 1 - i).toDouble() / fade else 1.0
            val v = (x[i] / peak) * PEAK * fadeGain
            // After normalizing, |v| is at most 0.9, so scaling by Short.MAX_VALUE always fits in
            // a Short. toInt truncates toward zero.
            out[i] = (v * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    /**
     * Wraps 16-bit mono PCM [samples] (as produced by [render]) in a minimal 44-byte RIFF/WAVE
     * container (`PCM_16`, mono, little-endian). Pure byte assembly — no I/O.
     */
    @Throws(IOException::class)
    fun wav(samples: ShortArray, sampleRate: Int = SAMPLE_RATE): ByteArray {
        val dataBytes = samples.size * 2 // 16-bit samples
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt(36 + dataBytes) // chunk size: total file minus the 8-byte RIFF header
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16) // PCM fmt chunk size
        header.putShort(1) // audio format: PCM
        header.putShort(1) // channels: mono
        header.putInt(sampleRate)
        // At 44100 Hz this is 88200 bytes per second.
        val byteRate = sampleRate * 1 * 2 // sampleRate * channels(1) * bytesPerSample(2)
        header.putInt(byteRate)
        header.putShort((1 * 2).toShort()) // block align: channels * bytesPerSample
        header.putShort(16) // bits per sample
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(dataBytes)

        val pcm = ByteBuffer.allocate(dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        for (s in samples) pcm.putShort(s)

        val out = ByteArrayOutputStream(44 + dataBytes)
        out.write(header.array())
        out.write(pcm.array())
        return out.toByteArray()
    }
}
