/*
 * Closes the frame socket server, discarding any exception the close throws.
 */
package app.zendanix.gui

import app.zendanix.displaybridge.AndroidFrameSocketServer

private fun closeListener(server: AndroidFrameSocketServer) {
    runCatching { server.close() }
}
