package app.zendanix.keyboard

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Plays the keyboard key-click. The samples are rendered by [ClickSynth] into WAV
 * files in the cache dir and loaded into a [SoundPool]. Each [SoundKind] sets the
 * playback rate. The volume is the user's setting mapped to the stream gain and
 * applied on every play, so it tracks live.
 */
class KeyboardSound(context: Context) {
    private val appContext = context.applicationContext
    private val released = AtomicBoolean(false)

    private val pool: SoundPool =
        SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()

    /**
     * Both arrays are indexed by SoundStyle.ordinal; ready turns true only when loading that
     * sample reports status 0.
     */
    private val soundIds = IntArray(SoundStyle.entries.size)
    private val ready = BooleanArray(SoundStyle.entries.size)

    init {
        KeyboardSettings.load(appContext)
        // Registered before the first pool.load so no load-complete callback arrives without a
        // listener.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                val i = soundIds.indexOf(sampleId)
                if (i >= 0) ready[i] = true
            }
        }
        for (style in SoundStyle.entries) {
            // A style whose file cannot be written or loaded is skipped here and stays not ready,
            // so playStyle stays silent for it.
            runCatching {
                val file = sampleFile(style)
                soundIds[style.ordinal] = pool.load(file.absolutePath, 1)
            }
        }
    }

    /** Play a click of [kind] using the saved style + volume iff sound is on. */
    fun play(kind: SoundKind) {
        val prefs = KeyboardSettings.current
        if (!prefs.soundEnabled) return
        playStyle(prefs.soundStyle, prefs.soundVolume, kind)
    }

    /** Audition one form ([style] + [volume]) for the settings form's Preview. */
    fun preview(style: SoundStyle, volume: Int) = playStyle(style, volume, SoundKind.LETTER)

    private fun playStyle(style: SoundStyle, volume: Int, kind: SoundKind) {
        if (released.get() || !ready[style.ordinal]) return
        val gain = volume.coerceIn(0, 100) / 100f
        // Squared curve for the volume -> stream-gain mapping.
        val vol = gain * gain
        runCatching {
            pool.play(soundIds[style.ordinal], vol, vol, /* priority = */ 1, /* loop = */ 0, kind.rate)
        }
    }

    fun release() {
        // compareAndSet releases the pool at most once; after that playStyle returns early.
        if (released.compareAndSet(false, true)) runCatching { pool.release() }
    }

    /** Render the sample for [style] once into the cache dir; reuse it on later runs. */
    private fun sampleFile(style: SoundStyle): File {
        val dir = appContext.cacheDir
        // A file with this name is reused, so a different rendering needs a different name.
        val name = "kbd_${style.name.lowercase()}_v1.wav"
        val file = File(dir, name)
        // An empty file is treated as missing and rendered again.
        if (!file.exists() || file.length() == 0L) {
            file.writeBytes(ClickSynth.wav(ClickSynth.render(style)))
        }
        return file
    }
}
