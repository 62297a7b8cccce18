package app.zendanix.displaybridge

import java.io.IOException
import kotlin.text.Charsets

/**
 * Android-side accept adapter around [FrameReceiver].
 *
 * The connection comes from [FrameSocketServer]. The class never inspects or
 * assumes other socket metadata; it only speaks the framed wire format.
 */
class FrameBridgeServer(
    private val server: FrameSocketServer,
    private val receiver: FrameReceiver = FrameReceiver(),
) {
    /** Accepts one frame stream, validates protocol/CRC, and invokes [onFrame] per frame. */
    @Throws(FrameProtocolException::class, IOException::class)
    fun run(maxFrames: Int = Int.MAX_VALUE, onFrame: (BridgeFrame) -> Unit): Int {
        // use closes the connection whether receive returns or throws, so each run serves exactly
        // one connection.
        return server.accept().use { connection ->
            connection.output.write(FrameProtocol.HANDSHAKE.toByteArray(Charsets.US_ASCII))
            // Flush before reading so the handshake is not left buffered while the receiver waits
            // for input.
            connection.output.flush()
            receiver.receive(connection.input, maxFrames, onFrame)
        }
    }
}
