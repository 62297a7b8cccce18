/*
 * Defines the frame wire format and checks each 40-byte header before any payload is trusted. A
 * receiver reads HEADER_BYTES and passes them to parseHeader, which checks the magic, dimensions,
 * format, stride and size in that order and throws at the first failure. The receiver then reads
 * payloadBytes and compares crc32 of them with the header's value. The layout is 8 magic bytes,
 * four Ints (width, height, stride, format), a Long timestamp, then the payload length and CRC as
 * Ints.
 */
package app.zendanix.displaybridge

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlin.text.Charsets

/**
 * Byte-stable host-to-display frame protocol.
 *
 * The framed mode is transport-neutral: callers provide the stream, while this
 * object owns only the byte format. All header integers are little-endian.
 */
object FrameProtocol {
    const val FORMAT_RGBA8888: Int = 1
    const val HANDSHAKE_BYTES: Int = 10
    const val HEADER_BYTES: Int = 40
    /**
     * This limit must be checked on its own: 8192 x 8192 at 4 bytes per pixel is 268,435,456
     * bytes, far over this 67,108,864-byte cap.
     */
    const val MAX_FRAME_BYTES: Int = 64 * 1024 * 1024
    const val MAX_DIMENSION: Int = 8192
    const val HANDSHAKE: String = "PSBRIDGE1\n"

    val MAGIC: ByteArray = "PSFRAME1".toByteArray(Charsets.US_ASCII)

    data class Header(
        val width: Int,
        val height: Int,
        val strideBytes: Int,
        val format: Int,
        val timestampMillis: Long,
        val payloadBytes: Int,
        val crc32: Long,
    )

    @Throws(FrameProtocolException::class)
    fun parseHeader(bytes: ByteArray): Header {
        if (bytes.size < HEADER_BYTES) {
            throw FrameProtocolException("short header: ${bytes.size} bytes, need $HEADER_BYTES")
        }

        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(MAGIC.size)
        buffer.get(magic)
        if (!magic.contentEquals(MAGIC)) {
            throw FrameProtocolException("bad magic: ${magic.joinToString("") { "%02x".format(it) }}")
        }

        val width = buffer.int
        val height = buffer.int
        val strideBytes = buffer.int
        val format = buffer.int
        val timestampMillis = buffer.long
        val payloadBytes = buffer.int
        // The CRC is masked to an unsigned value so it can equal CRC32.value, which is never
        // negative; bytes ff ff ff ff give 4294967295, not -1.
        val crc32 = buffer.int.toLong() and 0xffff_ffffL

        if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
            throw FrameProtocolException("invalid dimensions ${width}x$height")
        }
        if (format != FORMAT_RGBA8888) {
            throw FrameProtocolException("unsupported format $format")
        }
        // RGBA8888 means exactly 4 bytes per pixel with no row padding, so width 1920 needs a
        // stride of 7680, and then the payload must be 7680 * 1080 = 8,294,400 bytes.
        val expectedStride = width * 4
        if (strideBytes != expectedStride) {
            throw FrameProtocolException("stride $strideBytes does not equal width * 4 ($expectedStride)")
        }
        val expectedPayload = strideBytes.toLong() * height.toLong()
        if (payloadBytes.toLong() != expectedPayload) {
            throw FrameProtocolException("payload $payloadBytes bytes does not match stride * height ($expectedPayload)")
        }
        if (payloadBytes > MAX_FRAME_BYTES) {
            throw FrameProtocolException("payload $payloadBytes exceeds the $MAX_FRAME_BYTES byte limit")
        }

        return Header(width, height, strideBytes, format, timestampMillis, payloadBytes, crc32)
    }

    fun crc32(bytes: ByteArray): Long = CRC32().apply { update(bytes) }.value
}
