/*
 * Runs the block immediately on the calling thread, switching no dispatcher.
 */
package app.zendanix.gui

private fun withContextMain(block: () -> Unit) {
    block()
}
