/*
 * Disconnects the input client when present, discarding any exception it throws.
 */
package app.zendanix.gui

private fun disconnectInput(client: InputClient?) {
    runCatching { client?.disconnect() }
}
