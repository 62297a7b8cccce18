/*
 * Holds one frame's size, stride, format, timestamp and pixels; crc32 is recomputed on each read.
 */
package app.zendanix.displaybridge

class BridgeFrame(
    val width: Int,
    val height: Int,
    val strideBytes: Int,
    val format: Int,
    val timestampMillis: Long,
    val pixels: ByteArray,
) {
    val crc32: Long
        get() = FrameProtocol.crc32(pixels)
}
