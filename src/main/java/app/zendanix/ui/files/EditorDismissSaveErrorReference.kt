package app.zendanix.ui.files

/**
 * Zero-argument callback bound to one EditorSurface.
 */
internal class EditorDismissSaveErrorReference(private val receiver: EditorSurface) : () -> Unit {
    override fun invoke(): Unit = receiver.dismissSaveError()
}
