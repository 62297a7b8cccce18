package app.zendanix.displaybridge

import android.os.ParcelFileDescriptor
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * Consumer half of the shared-memory frame stream: performs the descriptor
 * handshake, then reads frame messages until EOF and hands each validated
 * header to the [Sink].
 *
 * The reader accepts any [BufferMapper] and reads from the connection's
 * plain [InputStream].
 */
internal class ShmFrameReceiver(
    private val mapper: BufferMapper = NativeBufferMapper,
) {
    /**
     * Services one connection.
     *
     * [prefix] is the first bytes a dispatcher already read from the
     * connection. Every frame is [Sink.onFrame]'ed with a header already
     * validated against the setup, referencing buffers that [Sink.onSetup]
     * received.
     *
     * @return the number of frames received before the stream ended
     * @throws FrameProtocolException on malformed or out-of-range messages
     * @throws IOException when the transport breaks mid-stream
     */
    fun receive(
        connection: FrameSocketConnection,
        prefix: ByteArray,
        sink: Sink,
    ): Int {
        val input = connection.input
        var setup: ShmFrameProtocol.Setup? = null
        var frames = 0

        var message = readMessage(input, prefix)
        while (message != null) {
            // A later setup message replaces the active setup, so later frames are bounded by the
            // newest geometry and buffer count.
            if (ShmFrameProtocol.isSetup(message)) {
                setup = acceptSetup(connection, message, sink)
            } else {
                val active = setup
                    ?: throw FrameProtocolException("a frame arrived before the buffers were sent")
                sink.onFrame(ShmFrameProtocol.parseFrame(message, active))
                frames++
            }
            // The dispatcher's prefix belongs only to the first message; later messages are read
            // entirely from the stream.
            message = readMessage(input, ByteArray(0))
        }
        return frames
    }

    /**
     * Validates [message]'s geometry, accepts exactly the promised number of
     * descriptors, maps each buffer, and only then hands the buffers to the
     * sink; on any failure the already mapped buffers are unmapped again.
     */
    private fun acceptSetup(
        connection: FrameSocketConnection,
        message: ByteArray,
        sink: Sink,
    ): ShmFrameProtocol.Setup {
        val setup = ShmFrameProtocol.parseSetup(message)
        // Descriptors are taken only after the geometry validates, so a mapping is never attempted
        // with an unchecked size.
        val descriptors = connection.takeDescriptors()
        val buffers = ArrayList<ByteBuffer>(setup.bufferCount)
        try {
            // The count check sits inside the try so the descriptors are still closed by the
            // finally block on a mismatch.
            if (descriptors.size != setup.bufferCount) {
                throw FrameProtocolException(
                    "setup announced ${setup.bufferCount} buffers but ${descriptors.size} descriptors arrived",
                )
            }
            for (descriptor in descriptors) {
                val buffer = mapper.map(descriptor, setup.bufferBytes)
                    ?: throw FrameProtocolException(
                        "could not map a ${setup.bufferBytes}-byte frame buffer" +
                            (NativeDisplayBridge.lastNativeError()?.let { ": $it" } ?: ""),
                    )
                buffers.add(buffer)
            }
        } catch (error: Throwable) {
            // Only buffers mapped before the failure are in the list; the original error is
            // rethrown unchanged.
            buffers.forEach(mapper::unmap)
            throw error
        } finally {
            // The mapping holds its own reference; the transfer descriptors are
            // no longer needed once every buffer maps (or on any failure path).
            descriptors.forEach { runCatching { it.close() } }
        }
        // Reached only when every descriptor mapped, so the sink never sees a partial buffer list.
        sink.onSetup(setup, buffers)
        return setup
    }

    /**
     * Reads exactly one message, treating a clean EOF before its first byte as
     * the end of the stream.
     */
    private fun readMessage(input: java.io.InputStream, prefix: ByteArray): ByteArray? {
        val message = ByteArray(ShmFrameProtocol.MESSAGE_BYTES)
        // At most MESSAGE_BYTES of the prefix are used; any surplus prefix bytes are dropped.
        prefix.copyInto(message, 0, 0, minOf(prefix.size, message.size))
        var read = minOf(prefix.size, message.size)
        while (read < message.size) {
            // read may return fewer bytes than requested, so the loop continues until the message
            // is full.
            val count = input.read(message, read, message.size - read)
            if (count < 0) {
                // EOF on a message boundary ends the stream normally; EOF inside a message is a
                // protocol error.
                if (read == 0) return null
                throw FrameProtocolException("stream ended after $read of ${message.size} bytes of a message")
            }
            read += count
        }
        return message
    }

    /** Consumes validated frames; see [onSetup]/[onFrame] for the contract. */
    interface Sink {
        /** Announces the stream geometry and its mapped buffers. */
        fun onSetup(setup: ShmFrameProtocol.Setup, buffers: List<ByteBuffer>)

        /** Receives one frame; [ShmFrameProtocol.Frame.buffer] indexes [onSetup]'s list. */
        fun onFrame(frame: ShmFrameProtocol.Frame)
    }

    /** Maps the transferred buffer descriptors. */
    interface BufferMapper {
        fun map(descriptor: ParcelFileDescriptor, size: Long): ByteBuffer?

        fun unmap(buffer: ByteBuffer)
    }

    private object NativeBufferMapper : BufferMapper {
        override fun map(descriptor: ParcelFileDescriptor, size: Long): ByteBuffer? =
            NativeDisplayBridge.mapFd(descriptor.fd, size)

        override fun unmap(buffer: ByteBuffer) {
            NativeDisplayBridge.unmap(buffer)
        }
    }
}
