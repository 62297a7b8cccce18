package app.zendanix.media

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import android.util.Log

import app.zendanix.displaybridge.AndroidFrameSocketServer
import app.zendanix.displaybridge.FrameSocketConnection
import app.zendanix.displaybridge.FrameSocketServer

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger

import kotlin.io.use

/**
 * Hardware video encode service for processes running in the guest rootfs.
 *
 * A client connects to [GUEST_SOCKET], sends a `PSHWENC1` header describing the request, then
 * streams raw frames. Each frame is copied into an input [Image] of a [MediaCodec] encoder, and
 * the encoded output is sent back as [HwEncodeProtocol] records, followed by a final record with
 * either the frame count or an error message.
 */
object HwEncodeServer {
    private const val TAG = "HwEncode"

    /** Where the guest sees this service. */
    const val GUEST_SOCKET = "/run/zendanix/hwenc.sock"

    /** Expected first line of the stream. */
    private const val MAGIC = "PSHWENC1"

    /** Simultaneous sessions; further clients are told the service is busy. */
    private const val MAX_SESSIONS = 2

    private val active = AtomicInteger(0)

    private var server: FrameSocketServer? = null
    private var socketFile: File? = null

    /** Binds the listener at the socket file; Android's local sockets on a device. */
    @Volatile
    var listen: (File) -> FrameSocketServer = { file ->
        val local = LocalSocket(LocalSocket.SOCKET_STREAM)
        try {
            // Binding a plain LocalSocket lets a filesystem path be used. LocalServerSocket then
            // wraps the already bound descriptor.
            local.bind(LocalSocketAddress(file.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
            val srv = LocalServerSocket(local.fileDescriptor)
            object : FrameSocketServer {
                override fun accept(): FrameSocketConnection = AndroidFrameSocketServer.AndroidFrameConnection(srv.accept())

                override fun close() {
                    runCatching { srv.close() }
                    runCatching { local.close() }
                }
            }
        } catch (t: IOException) {
            runCatching { local.close() }
            throw t
        }
    }

    /** Create the rootfs side and start accepting psh-hwenc connections. Idempotent. */
    @Synchronized
    fun start(rootfs: File) {
        if (server != null) return
        // Create the socket's directory so binding does not depend on the guest having made it.
        val sock = File(rootfs, GUEST_SOCKET.removePrefix("/"))
        // A failed mkdirs() is not checked here; bind() below reports it instead.
        sock.parentFile?.mkdirs()
        // A leftover socket file would make bind() fail.
        sock.delete()
        try {
            val srv = listen(sock)
            server = srv
            socketFile = sock
            Thread({ acceptLoop(srv) }, "hwenc-accept").apply {
                isDaemon = true
                start()
            }
        } catch (t: IOException) {
            // Without the socket the service is simply absent.
            Log.w(TAG, "cannot listen on $sock: ${t.message}")
        }
    }

    @Synchronized
    fun stop() {
        // Closing the server makes accept() throw, which ends acceptLoop.
        runCatching { server?.close() }
        socketFile?.delete()
        server = null
        socketFile = null
    }

    private fun acceptLoop(srv: FrameSocketServer) {
        while (true) {
            val client = try {
                srv.accept()
            } catch (_: IOException) {
                return // The server socket was closed.
            }
            // Each client gets its own thread; the session limit is enforced inside serve().
            Thread({ serve(client) }, "hwenc-session").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun serve(client: FrameSocketConnection) {
        client.use { sock ->
            val input = sock.input
            val output = sock.output
            // Increment first and then compare, so two racing clients cannot both take the last
            // slot. The busy path undoes its own increment before the try, so the finally never
            // decrements twice.
            if (active.incrementAndGet() > MAX_SESSIONS) {
                active.decrementAndGet()
                // The client may already be gone; the socket is still closed by use().
                runCatching { writeLine(output, "ERR busy: $MAX_SESSIONS encodes are already running") }
                return
            }
            try {
                val header = readHeader(input)
                if (header == null) {
                    writeLine(output, "ERR expected a $MAGIC header")
                    return
                }
                when (val parsed = HwEncodeProtocol.parse(header)) {
                    is HwEncodeProtocol.Parsed.Bad -> writeLine(output, "ERR ${parsed.message}")
                    is HwEncodeProtocol.Parsed.Ok -> Session(parsed.request, input, output).run()
                }
            } catch (t: Throwable) {
                Log.w(TAG, "session failed", t)
            } finally {
                active.decrementAndGet()
            }
        }
    }

    /**
     * Reads the handshake lines up to the first empty line. Returns null on end of stream, on a
     * wrong first line, or once more than 4096 bytes have been read.
     */
    private fun readHeader(input: InputStream): List<String>? {
        val lines = ArrayList<String>()
        val sb = StringBuilder()
        var total = 0
        while (true) {
            val c = input.read()
            if (c < 0) return null
            // Every byte counts, newlines included, so the whole header plus its blank line must
            // fit in 4096 bytes.
            if (++total > HwEncodeProtocol.MAX_HEADER_BYTES) return null
            if (c == '\n'.code) {
                val line = sb.toString()
                sb.setLength(0)
                // A blank or different first line ends the handshake immediately. A trailing '\r'
                // is kept in the line, so a CRLF header does not match.
                if (lines.isEmpty() && line != MAGIC) return null
                if (line.isEmpty()) return lines.drop(1) // strip the magic line
                lines += line
            } else {
                sb.append(c.toChar())
            }
        }
    }

    private fun writeLine(out: OutputStream, line: String) {
        out.write((line + "\n").toByteArray())
        out.flush()
    }

    private class Session(
        private val req: HwEncodeProtocol.Request,
        private val input: InputStream,
        private val output: OutputStream,
    ) {
        /**
         * Packets are written from the drain thread and the final record from here; held for
         * whole records so they never interleave.
         */
        private val outLock = Any()

        /** Set once the drain thread has finished. */
        @Volatile
        private var drainEnded = false

        fun run() {
            val fmt = MediaFormat.createVideoFormat(req.codec.mime, req.width, req.height).apply {
                // Flexible YUV input, filled through getInputImage().
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, req.bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, req.fpsRounded)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, req.keyIntervalSeconds)
                setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
            }
            var created: MediaCodec? = null
            val codec = try {
                MediaCodec.createEncoderByType(req.codec.mime).also { c ->
                    created = c
                    // Ask for H.264 High or HEVC Main; fall back to the encoder's default profile
                    // if that configuration is refused.
					val codecProfile = when (req.codec) {
						HwEncodeProtocol.Codec.H264 -> MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
						HwEncodeProtocol.Codec.HEVC -> MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
					}
                    val mainFmt = MediaFormat(fmt).apply {
                        setInteger(MediaFormat.KEY_PROFILE, codecProfile)
                    }
                    try {
                        c.configure(mainFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    } catch (t: Exception) {
                        // reset() returns the codec to the uninitialized state so configure() may
                        // be called again.
                        c.reset()
                        c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    }
                    c.start()
                }
            } catch (t: Throwable) {
                runCatching { created?.release() }
                // Asked for a size or codec this device cannot do; say exactly what it could not.
                writeLine(output, "ERR this device's ${req.codec.wire} encoder refused ${req.width}x${req.height}: ${t.message ?: t.javaClass.simpleName}")
                return
            }
            // Before API 29, tell software encoders apart by their well-known name prefixes.
            val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Before API 29, a name that does not start with these prefixes is reported as
                // hardware.
                codec.codecInfo.isHardwareAccelerated
            } else {
                !codec.name.startsWith("OMX.google.") && !codec.name.startsWith("c2.android.")
            }
            try {
                writeLine(output, "OK ${codec.name} ${if (hardware) "hw" else "sw"}")
            } catch (t: Throwable) {
                runCatching { codec.stop() }
                codec.release()
                throw t
            }

            // Drain output concurrently with feeding input.
            var drainError: String? = null
            val drain = Thread({
                runCatching { drainOutput(codec) }
                    .onFailure { drainError = drainError ?: (it.message ?: it.javaClass.simpleName) }
                drainEnded = true
            }, "hwenc-drain").apply {
                isDaemon = true
                start()
            }
            val frames = runCatching { feedInput(codec) }
                .getOrElse { e ->
                    drainError = drainError ?: (e.message ?: e.javaClass.simpleName)
                    // Stopping the codec makes the drain thread's dequeueOutputBuffer throw, which
                    // is what ends its loop. Without it, no end-of-stream buffer ever arrives, and
                    // join() below would wait forever.
                    runCatching { codec.stop() }
                    0L
                }
            // Wait for the drain thread to finish before stopping the codec.
            drain.join()
            runCatching { codec.stop() }
            codec.release()
            synchronized(outLock) {
                val err = drainError
                if (err != null) {
                    record(HwEncodeProtocol.REC_ERROR, err.toByteArray())
                } else {
                    record(HwEncodeProtocol.REC_END, frames.toString().toByteArray()) // end-of-stream record with the frame count
                }
                output.flush()
            }
        }

        /**
         * Reads whole frames off the socket and queues each into the encoder, then signals end of
         * stream. Returns the number of frames fed.
         */
        private fun feedInput(codec: MediaCodec): Long {
            val frame = ByteArray(req.frameBytes)
            var frames = 0L
            var layout: Layout? = null
            while (true) {
                val n = readFully(input, frame)
                // Zero bytes means input ended exactly on a frame boundary. A partial frame is an
                // error.
                if (n == 0) break // Clean end of input.
                if (n < req.frameBytes) throw IOException("input ended in the middle of frame ${frames + 1} ($n of ${req.frameBytes} bytes)")
                val idx = dequeueInput(codec)
                val image = codec.getInputImage(idx) ?: throw IOException("the encoder gave no input image")
                // Strides are read from the first input image and reused for every later frame.
                if (layout == null) layout = Layout.of(image)
                layout.copy(frame, req.width, req.height, image)
                codec.queueInputBuffer(idx, 0, req.frameBytes, req.ptsUs(frames), 0)
                frames++
            }
            // Signal end of stream with an empty input buffer.
            codec.queueInputBuffer(dequeueInput(codec), 0, 0, req.ptsUs(frames), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return frames
        }

        /** Wait for a free input buffer, but fail once the drain thread has ended. */
        private fun dequeueInput(codec: MediaCodec): Int {
            while (true) {
                val idx = codec.dequeueInputBuffer(100_000)
                if (idx >= 0) return idx
                // The timeout is 100 ms, so this is checked about ten times a second. Once drain
                // has ended, no input buffer will ever be freed again.
                if (drainEnded) throw IOException("the encoder stopped producing output")
            }
        }

        private fun drainOutput(codec: MediaCodec) {
            val info = MediaCodec.BufferInfo()
            var scratch = ByteArray(1 shl 20)
            while (true) {
                val idx = codec.dequeueOutputBuffer(info, 100_000)
                // Negative results (try again later, format or buffer changes) carry no data.
                if (idx < 0) continue
                val buf = codec.getOutputBuffer(idx)
                if (buf == null) {
                    codec.releaseOutputBuffer(idx, false)
                    continue
                }
                if (info.size > 0) {
                    // The scratch buffer starts at 1 MiB and only grows, to the largest packet
                    // seen so far.
                    if (scratch.size < info.size) scratch = ByteArray(info.size)
                    buf.position(info.offset)
                    buf.get(scratch, 0, info.size)
                    // Only info.size bytes are sent, not the whole scratch buffer.
                    synchronized(outLock) { record(HwEncodeProtocol.REC_DATA, scratch, info.size) } // packet record
                }
                codec.releaseOutputBuffer(idx, false)
                // The end-of-stream buffer may itself carry data, which was already sent above.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }

        /**
         * This does not flush. Callers hold outLock so a header and its payload stay together.
         */
        private fun record(type: Int, payload: ByteArray, length: Int = payload.size) {
            output.write(HwEncodeProtocol.recordHeader(type, length))
            output.write(payload, 0, length)
        }

        /**
         * This returns less than buf.size only at end of stream, with 0 when nothing was read.
         */
        private fun readFully(input: InputStream, buf: ByteArray): Int {
            var got = 0
            while (got < buf.size) {
                val n = input.read(buf, got, buf.size - got)
                if (n < 0) break
                got += n
            }
            return got
        }
    }

    /**
     * The encoder input layout, read from the first [Image]: the row and pixel strides of each
     * plane, and whether the two chroma planes share interleaved memory.
     */
    private class Layout(
        private val planes: List<HwEncodeProtocol.Plane>,
        private val interleaved: Boolean,
    ) {
        fun copy(frame: ByteArray, width: Int, height: Int, image: Image) {
            val bufs = image.planes.map { it.buffer }
            HwEncodeProtocol.copyNv12(frame, width, height, planes, interleaved, object : HwEncodeProtocol.PlaneWriter {
                override fun put(plane: Int, index: Int, value: Byte) {
                    bufs[plane].put(index, value)
                }

                override fun putRow(plane: Int, index: Int, src: ByteArray, offset: Int, length: Int) {
                    // Bulk copy of a whole row.
                    bufs[plane].run {
                        // This moves the buffer's position, unlike the index-based single-byte put
                        // above.
                        position(index)
                        put(src, offset, length)
                    }
                }
            })
        }

        companion object {
            fun of(image: Image): Layout {
                val planes = image.planes
                    .map { HwEncodeProtocol.Plane(rowStride = it.rowStride, pixelStride = it.pixelStride) }
                return Layout(planes, isInterleaved(image))
            }

            /**
             * Detect adjacency by writing through the U buffer and reading through the V buffer at
             * the same position: only planes sharing memory see the write. Two sentinels are
             * tried and the original byte is restored afterwards.
             */
            private fun isInterleaved(image: Image): Boolean {
                val planes = image.planes
                // Overlap is only possible with three planes that both use pixel stride 2 and
                // share a row stride. Anything else is treated as separate planes.
                if (planes.size < 3) return false
                if (planes[1].pixelStride != 2 || planes[2].pixelStride != 2) return false
                if (planes[1].rowStride != planes[2].rowStride) return false
                val u = planes[1].buffer
                val v = planes[2].buffer
                if (u.capacity() < 2 || v.capacity() < 1) return false
                // Writing a byte through U and reading it back through V at one lower index shows
                // whether the chroma planes overlap. Two different sentinels make sure a V byte
                // that already held the first value is not mistaken for overlap.
                val saved = u[1]
                u.put(1, 0x5A.toByte())
                val adjacent = v[0] == 0x5A.toByte()
                u.put(1, 0xA5.toByte())
                val adjacentAgain = v[0] == 0xA5.toByte()
                // This is the codec's own input image, so the probed byte is put back before the
                // frame is copied in.
                u.put(1, saved)
                return adjacent && adjacentAgain
            }
        }
    }
}
