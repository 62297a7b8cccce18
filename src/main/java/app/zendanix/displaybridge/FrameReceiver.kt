/*
 * Reads header-and-payload records from a stream until it ends cleanly or maxFrames frames have
 * been delivered, and returns how many were delivered. FrameProtocol parses each header, and each
 * payload is read in full and CRC-checked before the callback sees it.
 */
package app.zendanix.displaybridge

import java.io.IOException
import java.io.InputStream

/**
 * Reads byte-stable PSFRAME v1 records and invokes a callback for each valid
 * frame block.
 */
class FrameReceiver {
    @Throws(FrameProtocolException::class, IOException::class)
    fun receive(
        input: InputStream,
        maxFrames: Int = Int.MAX_VALUE,
        onFrame: (BridgeFrame) -> Unit,
    ): Int {
        var count = 0
        // A maxFrames of zero or less returns 0 without reading anything.
        while (count < maxFrames) {
            // A stream that ends exactly between records is the normal stop; one that ends partway
            // through a header throws from readFully.
            val header = readFully(input, FrameProtocol.HEADER_BYTES, "header") ?: break
            val parsed = FrameProtocol.parseHeader(header)
            val payload = readFully(input, parsed.payloadBytes, "payload")
                ?: throw FrameProtocolException("stream ended inside a ${parsed.payloadBytes}-byte payload")
            val actualCrc = FrameProtocol.crc32(payload)
            if (actualCrc != parsed.crc32) {
                throw FrameProtocolException("crc mismatch: header says ${parsed.crc32}, payload has $actualCrc")
            }
            onFrame(BridgeFrame(parsed.width, parsed.height, parsed.strideBytes, parsed.format, parsed.timestampMillis, payload))
            count++
        }
        return count
    }

    @Throws(FrameProtocolException::class, IOException::class)
    private fun readFully(input: InputStream, length: Int, what: String): ByteArray? {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(bytes, offset, length - offset)
            if (read < 0) {
                // Returns null only when no byte of this block had arrived, so callers can tell a
                // clean end from a cut-off block.
                if (offset == 0) return null
                throw FrameProtocolException("stream ended after $offset of $length bytes of a $what")
            }
            offset += read
        }
        return bytes
    }
}
