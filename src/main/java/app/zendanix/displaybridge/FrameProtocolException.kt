/*
 * Signals a malformed or inconsistent frame stream and carries the reason.
 */
package app.zendanix.displaybridge

class FrameProtocolException(message: String) : Exception(message)
