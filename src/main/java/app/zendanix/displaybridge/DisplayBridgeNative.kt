package app.zendanix.displaybridge

import java.nio.ByteBuffer

/**
 * Native back end for one presentation bridge.
 */
internal interface DisplayBridgeNative {
    /** Render frame `frameIndex` (a rolling test pattern) and post it to the surface. */
    fun render(frameIndex: Int): Boolean

    /** Upload one full frame and post it to the surface. */
    fun uploadFrame(
        pixels: ByteBuffer,
        width: Int,
        height: Int,
    ): Boolean

    /**
     * Redraw a vertical band of the frame. The default refuses BGRA input and
     * otherwise uploads the whole frame via [uploadFrame].
     */
    fun uploadRows(
        pixels: ByteBuffer,
        width: Int,
        height: Int,
        y0: Int,
        y1: Int,
        bgra: Boolean,
    ): Boolean = !bgra && uploadFrame(pixels, width, height)

    /** Forget the mirrored frame so [render] draws the test pattern again. */
    fun clearUploadedFrame()

    /**
     * The controller calls this at most once per bridge and drops its reference straight after, so
     * nothing else is called on a closed bridge.
     */
    fun close()
}
