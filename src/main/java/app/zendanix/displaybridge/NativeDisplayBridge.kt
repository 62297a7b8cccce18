/*
 * Wraps a native renderer bound to an Android Surface behind an opaque Long handle, where zero
 * means there is no live renderer. create checks the size and whether the library loaded, and
 * returns null when native creation gives 0. Once the handle is zero, upload, clear and render
 * calls become no-ops or return false. The companion loads the library lazily, only once, and
 * reports why loading failed.
 */
package app.zendanix.displaybridge

import android.view.Surface
import java.nio.ByteBuffer

class NativeDisplayBridge private constructor(
    private var handle: Long,
) : DisplayBridgeNative {
    override fun uploadFrame(pixels: ByteBuffer, width: Int, height: Int): Boolean =
        handle != 0L && nativeUploadFrame(handle, pixels, width, height)

    override fun uploadRows(pixels: ByteBuffer, width: Int, height: Int, y0: Int, y1: Int, bgra: Boolean): Boolean =
        handle != 0L && nativeUploadRows(handle, pixels, width, height, y0, y1, bgra)

    override fun clearUploadedFrame() {
        if (handle != 0L) nativeClearTexture(handle)
    }

    override fun render(frameIndex: Int): Boolean =
        handle != 0L && nativeRender(handle, frameIndex)

    override fun close() {
        // The handle is zeroed before nativeDestroy runs, so a second close, or any later call,
        // finds zero and skips the native side.
        val current = handle
        handle = 0L
        if (current != 0L) nativeDestroy(current)
    }

    private external fun nativeUploadFrame(handle: Long, pixels: ByteBuffer, width: Int, height: Int): Boolean
    private external fun nativeUploadRows(
        handle: Long,
        pixels: ByteBuffer,
        width: Int,
        height: Int,
        y0: Int,
        y1: Int,
        bgra: Boolean,
    ): Boolean
    private external fun nativeClearTexture(handle: Long): Boolean
    private external fun nativeRender(handle: Long, frameIndex: Int): Boolean

    companion object {
        const val LIB_NAME = "zendanix_display_bridge"

        private val loadState: Result<Unit> by lazy {
            runCatching { System.loadLibrary(LIB_NAME) }
        }
        val available: Boolean
            get() = loadState.isSuccess

        val loadError: String?
            get() = loadState.exceptionOrNull()?.message ?: loadState.exceptionOrNull()?.javaClass?.simpleName

        /**
         * While the library is not loaded, native error text cannot be fetched, so the load
         * failure is returned instead.
         */
        fun lastNativeError(): String? = if (available) nativeLastError() else loadError

        fun mapFd(fd: Int, size: Long): ByteBuffer? = if (available) nativeMapFd(fd, size) else null

        fun unmap(buffer: ByteBuffer) {
            if (available) nativeUnmap(buffer)
        }

        fun create(surface: Surface, width: Int, height: Int): NativeDisplayBridge? {
            if (width <= 0 || height <= 0 || !available) return null
            val handle = nativeCreate(surface, width, height)
            return if (handle == 0L) null else NativeDisplayBridge(handle)
        }

        @JvmStatic private external fun nativeCreate(surface: Surface, width: Int, height: Int): Long
        @JvmStatic private external fun nativeDestroy(handle: Long)
        @JvmStatic private external fun nativeLastError(): String?
        @JvmStatic private external fun nativeMapFd(fd: Int, size: Long): ByteBuffer?
        @JvmStatic private external fun nativeUnmap(buffer: ByteBuffer)
    }
}
