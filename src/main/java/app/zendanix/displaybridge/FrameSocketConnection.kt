package app.zendanix.displaybridge

import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** One accepted frame-socket stream. */
interface FrameSocketConnection : Closeable {
    /**
     * FrameBridgeServer writes the handshake to output, then reads frames from input.
     */
    val input: InputStream
    val output: OutputStream

    /** Receives descriptors attached to the connection; none by default. */
    @Throws(IOException::class)
    fun takeDescriptors(): List<ParcelFileDescriptor> = emptyList()
}
