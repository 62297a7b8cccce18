package app.zendanix.displaybridge

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pure parser for the shared-memory frame framing — no Android dependency
 * (the mapping and pixel work live elsewhere).
 *
 * ## Messages
 *
 * Every setup and frame message is [MESSAGE_BYTES] long and little-endian.
 * The setup message starts with [SETUP_MAGIC] and declares geometry and buffer
 * count; the buffers themselves arrive as file descriptors alongside it. Each
 * [TYPE_FRAME] message thereafter names a buffer index, a sequence number
 * (truncated to 32 bits on the wire), the dirty row band, and a timestamp.
 * Releasing a buffer is a separate `[TYPE_RELEASE, index]` message.
 *
 * ## Validation
 *
 * [parseSetup] accepts only geometry with 4-byte pixels and a stride of
 * exactly `width * 4`. [parseFrame] then bounds every later message against
 * the validated setup, so a hostile desktop cannot steer the renderer outside
 * its mapped buffers or dimensions.
 */
object ShmFrameProtocol {

    /** Magic + format version carried by the setup message. */
    val SETUP_MAGIC: ByteArray = "PSSHM001".toByteArray(Charsets.US_ASCII)

    const val TYPE_FRAME: Int = 1
    const val TYPE_RELEASE: Int = 2

    /** Pixel layout code for BGRA8888. */
    const val FORMAT_BGRA8888: Int = 2

    /**
     * Upper bound for any payload dimension, small enough that
     * stride * height stays far inside [Long] range.
     */
    const val MAX_DIMENSION: Int = 8192

    const val MIN_BUFFERS: Int = 2
    const val MAX_BUFFERS: Int = 4

    /** Fixed size of every setup and frame message. */
    const val MESSAGE_BYTES: Int = 28

    /** A release message is its 32-bit type tag plus the 32-bit buffer index. */
    const val RELEASE_BYTES: Int = 8

    /**
     * Geometry and buffer count of one stream, validated.
     *
     * @param width frame width in pixels
     * @param height frame height in pixels
     * @param strideBytes exactly `width * 4` bytes per row
     * @param format a supported pixel layout code, always [FORMAT_BGRA8888]
     * @param bufferCount number of frame buffers that will accompany the setup
     */
    data class Setup(
        val width: Int,
        val height: Int,
        val strideBytes: Int,
        val format: Int,
        val bufferCount: Int,
    ) {
        /** Byte size of every accompanying buffer. */
        val bufferBytes: Long get() = strideBytes.toLong() * height.toLong()
    }

    /**
     * One frame's header, validated against the setup it arrived on.
     *
     * @param buffer index of the mapped buffer holding this frame
     * @param sequence per-connection frame sequence (truncated to 32 bits on
     *   the wire)
     * @param y0 first dirty row, inclusive
     * @param y1 end of the dirty row band, exclusive
     * @param timestampMillis timestamp carried by the frame message
     */
    data class Frame(
        val buffer: Int,
        val sequence: Long,
        val y0: Int,
        val y1: Int,
        val timestampMillis: Long,
    )

    /**
     * Whether [prefix] (the first bytes read from a connection) marks the
     * file-descriptor setup message.
     */
    fun isSetup(prefix: ByteArray): Boolean =
        prefix.size >= SETUP_MAGIC.size &&
            SETUP_MAGIC.indices.all { prefix[it] == SETUP_MAGIC[it] }

    /**
     * Parses and bounds-checks the setup message payload.
     *
     * @throws FrameProtocolException for a truncated payload, a foreign magic,
     *   dimensions outside `1..[MAX_DIMENSION]`, a stride other than
     *   `width * 4`, an unsupported format, or a buffer count outside
     *   `[MIN_BUFFERS]..[MAX_BUFFERS]`
     */
    fun parseSetup(bytes: ByteArray): Setup {
        // Size is checked before the magic, because isSetup only needs 8 bytes and the reads below
        // would otherwise underflow on a short message.
        requireSize(bytes)
        if (!isSetup(bytes)) {
            throw FrameProtocolException("not a shared-memory setup message")
        }
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Layout after the 8 magic bytes is five 32-bit ints: width, height, stride, format,
        // buffer count (8 + 20 = 28 = MESSAGE_BYTES).
        buf.position(SETUP_MAGIC.size)
        val width = buf.int
        val height = buf.int
        val stride = buf.int
        val format = buf.int
        val bufferCount = buf.int

        // Dimensions are checked before the stride is computed, so width * 4 is at most 32768 and
        // cannot overflow Int.
        if (width !in 1..MAX_DIMENSION || height !in 1..MAX_DIMENSION) {
            throw FrameProtocolException("invalid dimensions ${width}x$height")
        }
        if (format != FORMAT_BGRA8888) {
            throw FrameProtocolException("unsupported shared-memory format $format")
        }
        // Rows carry no padding: for width 1920 the stride must be 7680, and bufferBytes for
        // height 1080 is 8294400.
        val minimumStride = width * 4
        if (stride != minimumStride) {
            throw FrameProtocolException(
                "stride $stride does not equal width * 4 ($minimumStride)",
            )
        }
        if (bufferCount !in MIN_BUFFERS..MAX_BUFFERS) {
            throw FrameProtocolException(
                "buffer count $bufferCount outside $MIN_BUFFERS..$MAX_BUFFERS",
            )
        }
        return Setup(width, height, stride, format, bufferCount)
    }

    /**
     * Parses a frame message and bounds-checks it against [setup]: the buffer
     * index must name one of the received buffers and the row band must be a
     * non-empty, in-order range inside the frame.
     */
    fun parseFrame(bytes: ByteArray, setup: Setup): Frame {
        requireSize(bytes)
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Frame layout is type, buffer, sequence, y0 and y1 as 32-bit ints, then a 64-bit
        // timestamp (20 + 8 = 28 bytes).
        val type = buf.int
        if (type != TYPE_FRAME) {
            throw FrameProtocolException("unexpected message type $type")
        }
        val buffer = buf.int
        // The wire value is read as unsigned, so the wire int -1 becomes sequence 4294967295 and
        // the sequence is never negative.
        val sequence = buf.int.toLong() and 0xFFFF_FFFFL
        val y0 = buf.int
        val y1 = buf.int
        val timestampMillis = buf.long

        // This also rejects negative indices, so the index can be used directly on the onSetup
        // buffer list.
        if (buffer !in 0 until setup.bufferCount) {
            throw FrameProtocolException("buffer index $buffer outside 0 until ${setup.bufferCount}")
        }
        // y1 may equal height but y0 must be below y1, so for height 1080, [0, 1080) passes while
        // [1080, 1080) and [5, 5) fail.
        if (y0 !in 0..setup.height || y1 !in 0..setup.height || y0 >= y1) {
            throw FrameProtocolException("row band [$y0, $y1) outside 0..${setup.height}")
        }
        return Frame(buffer, sequence, y0, y1, timestampMillis)
    }

    /** Encodes the little-endian release message for [bufferIndex]. */
    fun encodeRelease(bufferIndex: Int): ByteArray = ByteBuffer
        .allocate(RELEASE_BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
        .putInt(TYPE_RELEASE)
        .putInt(bufferIndex)
        .array()

    private fun requireSize(bytes: ByteArray) {
        // Only a lower bound: bytes past MESSAGE_BYTES are ignored by both parsers.
        if (bytes.size < MESSAGE_BYTES) {
            throw FrameProtocolException("short message: ${bytes.size} bytes, need $MESSAGE_BYTES")
        }
    }
}
