package app.zendanix.ui.terminal

import android.media.MediaCodec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Robolectric's codec shadow has no stopped state: after stop() its dequeueOutputBuffer keeps
 * answering "try again later". A device's codec refuses it once stopped (IllegalStateException),
 * which is what ends HwEncodeServer's drain thread after a failed frame; this shadow adds that.
 */
@Implements(MediaCodec::class)
class ShadowStoppedMediaCodec : ShadowMediaCodec() {
    @Volatile
    private var stopped = false

    @Implementation
    protected fun native_stop() {
        stopped = true
    }

    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        check(!stopped) { "the codec is stopped" }
        return super.native_dequeueOutputBuffer(info, timeoutUs)
    }
}
