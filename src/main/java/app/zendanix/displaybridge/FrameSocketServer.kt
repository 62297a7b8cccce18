/*
 * Hands out accepted stream connections; closing it releases the underlying transport.
 */
package app.zendanix.displaybridge

import java.io.Closeable
import java.io.IOException

/** A transport-neutral frame-socket boundary. */
interface FrameSocketServer : Closeable {
    @Throws(IOException::class)
    fun accept(): FrameSocketConnection
}
