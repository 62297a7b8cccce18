/*
 * Adapts one EditorSurface's retryLoad into a plain no-argument callback.
 */
package app.zendanix.ui.files

/**
 * Bound no-argument callback.
 */
internal class EditorRetryLoadReference(private val receiver: EditorSurface) : () -> Unit {
    override fun invoke(): Unit = receiver.retryLoad()
}
