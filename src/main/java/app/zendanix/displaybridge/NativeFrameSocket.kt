/*
 * Asks native code for a server socket bound to a filesystem path and wraps the descriptor it
 * returns; the library shared with NativeDisplayBridge is loaded lazily on first use.
 */
package app.zendanix.displaybridge

import android.os.ParcelFileDescriptor

/** Kotlin/JNI entry point for creating an Android-owned UNIX stream socket server. */
object NativeFrameSocket {
    private val loadState: Result<Unit> by lazy {
        runCatching { System.loadLibrary(NativeDisplayBridge.LIB_NAME) }
    }

    val available: Boolean
        get() = loadState.isSuccess

    fun createFilesystemServer(path: String): ParcelFileDescriptor? {
        if (!available) return null
        val fd = nativeCreateFilesystemServer(path)
        // A negative descriptor means failure; otherwise adoptFd makes the ParcelFileDescriptor
        // own the descriptor and close it later.
        return if (fd < 0) null else ParcelFileDescriptor.adoptFd(fd)
    }

    private external fun nativeCreateFilesystemServer(path: String): Int
}
