/*
 * Manages one surface's presentation bridge through IDLE, READY and FAILED phases. onSurfaceReady
 * swaps in a bridge from openBridge and resets the counters, and onSurfaceDestroyed closes it and
 * returns to IDLE. While READY, tick renders through the bridge and the upload methods push
 * received frames, setting mode to MIRRORED_FRAME until clearUploadedFrame sets PATTERN again. An
 * invalid size, a null bridge or a render failure moves to FAILED and drops the bridge, so ticks
 * and uploads do nothing until the next onSurfaceReady.
 */
package app.zendanix.displaybridge

import java.nio.ByteBuffer

/**
 * Owns the lifetime of one presentation bridge for a surface.
 *
 * The bridge is created through the injected [openBridge] factory.
 */
internal class DisplayBridgeSurfaceController(
    private val openBridge: (width: Int, height: Int) -> DisplayBridgeNative?,
) {
    enum class Phase { IDLE, READY, FAILED }
    enum class Mode { PATTERN, MIRRORED_FRAME }

    var phase: Phase = Phase.IDLE
        private set

    var surfaceWidth: Int = 0
        private set
    var surfaceHeight: Int = 0
        private set

    var framesRendered: Int = 0
        private set
    var framesFailed: Int = 0
        private set
    var lastError: String? = null
        private set
    var mode: Mode = Mode.PATTERN
        private set

    private var bridge: DisplayBridgeNative? = null

    fun onSurfaceReady(
        width: Int,
        height: Int,
    ) {
        // The old bridge is closed before anything else, so even an invalid size or a failed
        // creation leaves no bridge open.
        closeBridge()
        surfaceWidth = width
        surfaceHeight = height

        if (width <= 0 || height <= 0) {
            fail("surface reported invalid size ${width}x$height")
            return
        }

        val created = openBridge(width, height)
        if (created == null) {
            fail("the native display bridge could not be created for this surface")
            return
        }

        bridge = created
        phase = Phase.READY
        mode = Mode.PATTERN
        framesRendered = 0
        framesFailed = 0
        lastError = null
    }

    fun onSurfaceSizeChanged(
        width: Int,
        height: Int,
    ) {
        // Non-positive sizes are ignored here instead of failing; only the recorded size changes,
        // and the bridge is not reopened.
        if (width <= 0 || height <= 0) {
            return
        }
        surfaceWidth = width
        surfaceHeight = height
    }

    fun onSurfaceDestroyed() {
        closeBridge()
        phase = Phase.IDLE
        mode = Mode.PATTERN
    }

    /** Renders one frame while READY. No-op in any other phase. */
    fun tick() {
        val activeBridge = bridge ?: return
        if (phase != Phase.READY) return
        // framesRendered is both the success count and the next frame index, so frames are
        // numbered 0, 1, 2 and so on from each successful onSurfaceReady.
        if (activeBridge.render(framesRendered)) {
            framesRendered += 1
        } else {
            framesFailed += 1
            // Any render failure moves the controller to FAILED and releases the bridge.
            fail("rendering a frame failed${nativeDetails()}")
        }
    }

    /** Upload one decoded frame to the bridge. */
    fun uploadFrame(
        pixels: ByteBuffer,
        width: Int,
        height: Int,
    ): Boolean {
        if (phase != Phase.READY) return false
        val activeBridge = bridge ?: return false
        val uploaded = activeBridge.uploadFrame(pixels, width, height)
        if (uploaded) {
            mode = Mode.MIRRORED_FRAME
        } else {
            // An upload failure only records the error; the phase stays READY and the mode is
            // unchanged, unlike a render failure in tick.
            lastError = "uploading the received frame failed${nativeDetails()}"
        }
        return uploaded
    }

    /** Redraw only a damaged row band of the mirrored frame (see DisplayBridgeNative). */
    fun uploadRows(
        pixels: ByteBuffer,
        width: Int,
        height: Int,
        y0: Int,
        y1: Int,
        bgra: Boolean,
    ): Boolean {
        if (phase != Phase.READY) return false
        val activeBridge = bridge ?: return false
        val uploaded = activeBridge.uploadRows(pixels, width, height, y0, y1, bgra)
        if (uploaded) {
            mode = Mode.MIRRORED_FRAME
        } else {
            lastError = "uploading the received frame failed${nativeDetails()}"
        }
        return uploaded
    }

    fun clearUploadedFrame() {
        bridge?.clearUploadedFrame()
        // Mode is reset only while READY; in FAILED it keeps whatever value it had.
        if (phase == Phase.READY) {
            mode = Mode.PATTERN
        }
    }

    private fun fail(message: String) {
        lastError = message
        phase = Phase.FAILED
        closeBridge()
    }

    private fun closeBridge() {
        bridge?.close()
        bridge = null
    }

    private fun nativeDetails(): String = NativeDisplayBridge.lastNativeError()?.let { ": $it" }.orEmpty()
}
