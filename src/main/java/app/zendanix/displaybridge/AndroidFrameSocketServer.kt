/*
 * Accepts frame connections on a filesystem AF_UNIX socket: construction removes a stale socket
 * file, binds natively through NativeFrameSocket and wraps the returned descriptor in a
 * LocalServerSocket. Each accepted connection exposes its streams and any descriptors received as
 * ancillary data, and close() releases the server, the descriptor and the file in that order,
 * ignoring failures.
 */
package app.zendanix.displaybridge

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.ParcelFileDescriptor
import android.system.Os
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class AndroidFrameSocketServer(
    private val socketFile: File,
) : FrameSocketServer {
    // Bind a filesystem AF_UNIX listener natively and adopt its fd.
    private val listenFd =
        run {
            socketFile.parentFile?.mkdirs()
            // A leftover file would block binding, so it is deleted first, and construction aborts
            // if that delete fails.
            if (socketFile.exists() && !socketFile.delete()) {
                throw IOException("stale socket file could not be removed: $socketFile")
            }
            NativeFrameSocket.createFilesystemServer(socketFile.absolutePath)
                ?: throw IOException(
                    "could not bind a filesystem AF_UNIX listener at $socketFile" +
                        (NativeDisplayBridge.lastNativeError()?.let { ": $it" } ?: ""),
                )
        }
    private val server =
        try {
            LocalServerSocket(listenFd.fileDescriptor)
        } catch (error: IOException) {
            // The bound descriptor is closed here because a throwing constructor leaves no object
            // whose close() could release it.
            runCatching { listenFd.close() }
            throw error
        }

    override fun accept(): FrameSocketConnection = AndroidFrameConnection(server.accept())

    override fun close() {
        runCatching { server.close() }
        runCatching { listenFd.close() }
        runCatching { socketFile.delete() }
    }

    internal class AndroidFrameConnection(
        private val socket: LocalSocket,
    ) : FrameSocketConnection {
        override val input: InputStream = socket.inputStream
        override val output: OutputStream = socket.outputStream

        override fun takeDescriptors(): List<ParcelFileDescriptor> {
            return socket.ancillaryFileDescriptors?.mapNotNull { fd ->
                try {
                    // Each descriptor is duplicated and the original is closed in finally, so one
                    // that fails to dup is dropped without leaking.
                    ParcelFileDescriptor.dup(fd)
                } catch (_: IOException) {
                    null
                } finally {
                    runCatching { Os.close(fd) }
                }
            }.orEmpty()
        }

        override fun close() {
            runCatching { socket.close() }
        }
    }
}
