package app.zendanix.ui.gui

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reusable direct, native-order ByteBuffer for frame uploads.
 */
internal class FrameUploadBuffer {
  private var buffer: ByteBuffer? = null

  /**
   * Copy [pixels] into the direct buffer and return it flipped for reading.
   * Reuses the underlying buffer when its capacity is large enough.
   */
  fun put(pixels: ByteArray): ByteBuffer {
    val current = buffer
    // Reallocates only when too small, so capacity never shrinks. After a 4096-byte frame, a
    // 1024-byte frame reuses it.
    val target = if (current == null || current.capacity() < pixels.size) {
      ByteBuffer.allocateDirect(pixels.size).order(ByteOrder.nativeOrder()).also { buffer = it }
    } else {
      current
    }
    // Reset before writing so put starts at zero. Flip limits reads to pixels.size. Each call
    // overwrites the previously returned buffer.
    target.clear()
    target.put(pixels)
    target.flip()
    return target
  }
}
