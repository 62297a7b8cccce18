// STAND-IN (stubs/): Android's filesystem local sockets (LocalServerSocket over the display bridge's
// native listener, LocalSocket), which Robolectric does not have, over Java's own Unix-domain
// sockets. install() hands them to the desktop's two seams, the bridge listener
// (DesktopSessionController.frameServerFactory) and the input module connection (InputClient.openSocket),
// and to the hardware-encode service's listener (HwEncodeServer.listen).
// Frames, input and encode records pass through them byte for byte; no descriptors are passed (the
// shared-memory frame path is not reached). A socket path has at most 107 bytes and a run's rootfs
// lies deeper, so each socket is bound in a short temporary folder and reached through a link (under
// /dev/shm, which the guest sees through the launcher's /dev bind).
package app.zendanix.stubs

import app.zendanix.displaybridge.FrameSocketConnection
import app.zendanix.displaybridge.FrameSocketServer
import app.zendanix.gui.DesktopSessionController
import app.zendanix.gui.InputClient
import app.zendanix.media.HwEncodeServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

object UnixSocketStandIn {
    fun install() {
        DesktopSessionController.frameServerFactory = ::Server
        HwEncodeServer.listen = ::Server
        InputClient.openSocket = { file ->
            val link = shortPath()
            Files.createSymbolicLink(link, file.toPath().toAbsolutePath())
            try {
                Connection(SocketChannel.open(UnixDomainSocketAddress.of(link)))
            } finally {
                Files.delete(link)
            }
        }
    }

    // Under /dev/shm where there is one: the launcher binds /dev, so the guest reaches the same path.
    private fun shortPath(): Path =
        Path.of("/dev/shm").takeIf { Files.isDirectory(it) }
            ?.let { Files.createTempDirectory(it, "zx") }
            ?.resolve("s") ?: Files.createTempDirectory("zx").resolve("s")

    class Server(private val file: File) : FrameSocketServer {
        private val bound = shortPath()
        private val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply {
            file.parentFile?.mkdirs()
            file.delete()
            bind(UnixDomainSocketAddress.of(bound))
            Files.createSymbolicLink(file.toPath(), bound)
        }

        override fun accept(): FrameSocketConnection = Connection(channel.accept())

        override fun close() {
            channel.close()
            file.delete()
            Files.deleteIfExists(bound)
        }
    }

    /** Reads and writes go straight to the channel, so one thread may read while another writes. */
    class Connection(private val channel: SocketChannel) : FrameSocketConnection {
        override val input: InputStream = object : InputStream() {
            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int =
                if (len == 0) 0 else channel.read(ByteBuffer.wrap(b, off, len))
        }
        override val output: OutputStream = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                val buffer = ByteBuffer.wrap(b, off, len)
                while (buffer.hasRemaining()) channel.write(buffer)
            }
        }

        override fun close() = channel.close()
    }
}
